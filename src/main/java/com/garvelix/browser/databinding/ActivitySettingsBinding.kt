/*
 * Gives typed access to the settings screen's views. inflate builds the layout without a parent,
 * and the constructor looks each view up once by id. The root must be a LinearLayout, or the cast
 * in inflate throws. Because each property is declared non-null, an id missing from the layout
 * makes creating the binding throw.
 */
package com.garvelix.browser.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.garvelix.browser.R

// Written by hand as view binding would generate it from res/layout/activity_settings.xml.
class ActivitySettingsBinding private constructor(val root: LinearLayout) {
    val apiUrlEditText: EditText = root.findViewById(R.id.apiUrlEditText)
    val deviceIdTextView: TextView = root.findViewById(R.id.deviceIdTextView)
    val deviceNameEditText: EditText = root.findViewById(R.id.deviceNameEditText)
    val saveButton: Button = root.findViewById(R.id.saveButton)
    val testConnectionButton: Button = root.findViewById(R.id.testConnectionButton)
    val clearCacheButton: Button = root.findViewById(R.id.clearCacheButton)

    companion object {
        // With no parent, root is attached later by the caller, normally through setContentView.
        fun inflate(inflater: LayoutInflater) =
            ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false) as LinearLayout)
    }
}
