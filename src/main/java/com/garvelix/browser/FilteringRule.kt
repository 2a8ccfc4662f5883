/*
 * Holds one rule: how its pattern matches URLs, its allow or block action, ordering priority, and
 * content-filter settings.
 */
package com.garvelix.browser

data class FilteringRule(
    val id: Int,
    val type: String, // 'domain', 'keyword', 'url_pattern', 'regex'
    val pattern: String,
    val action: String, // 'allow', 'block'
    val categoryId: Int?,
    val priority: Int,
    val contentFilterType: String = "block_page",
    val contentSelector: String? = null
)
