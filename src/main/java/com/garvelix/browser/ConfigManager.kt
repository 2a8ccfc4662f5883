/*
 * Keeps the server base URL, device id and device name in a private SharedPreferences file, behind
 * one lazily created instance. Writes use apply(), so they show in memory at once and reach disk
 * later.
 */
package com.garvelix.browser

import android.content.Context
import java.util.UUID

class ConfigManager private constructor(context: Context) {

    private val prefs = context.getSharedPreferences("browser_config", Context.MODE_PRIVATE)

    fun getApiBaseUrl(): String = prefs.getString("api_base_url", null) ?: "http://localhost:8080"

    fun setApiBaseUrl(url: String) = prefs.edit().putString("api_base_url", url).apply()

    // Made on first use, then kept.
    fun getDeviceId(): String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    /**
     * An empty string stands for no saved name.
     */
    fun getDeviceName(): String = prefs.getString("device_name", null) ?: ""

    fun setDeviceName(name: String) = prefs.edit().putString("device_name", name).apply()

    companion object {
        private var instance: ConfigManager? = null

        // Synchronized makes check-then-create atomic, and applicationContext keeps the instance
        // from holding the calling Activity.
        @Synchronized
        fun getInstance(context: Context) = instance ?: ConfigManager(context.applicationContext).also { instance = it }
    }
}
