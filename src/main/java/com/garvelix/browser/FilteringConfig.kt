/*
 * Configuration as built by ApiClient.parseConfig, with overrides keyed by number.
 */
package com.garvelix.browser

data class FilteringConfig(
    val version: Int,
    val allowedUrls: List<String>,
    val blockedUrls: List<String>,
    val rules: List<FilteringRule>,
    val deviceOverrides: Map<Int, Boolean>,
    val defaultAction: String
)
