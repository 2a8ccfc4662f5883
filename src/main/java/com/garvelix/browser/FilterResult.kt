/*
 * Outcome of one URL check, with the deciding rule and category.
 */
package com.garvelix.browser

data class FilterResult(
    val allowed: Boolean,
    val reason: String,
    val ruleId: Int? = null,
    val categoryId: Int? = null
)
