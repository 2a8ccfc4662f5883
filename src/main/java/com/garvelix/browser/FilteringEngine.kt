/*
 * Decides whether a URL may load, using a filtering configuration fetched through the API client
 * and cached for five minutes. checkUrl refreshes a stale cache, then tests allowed hosts, blocked
 * substrings and priority-ordered rules with per-device overrides, and falls back to the
 * configured default action. refreshConfiguration keeps the previous configuration when a fetch
 * throws or returns null.
 */
package com.garvelix.browser

import java.net.URI
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FilteringEngine(
    private val apiClient: ApiClient,
    private val configManager: ConfigManager
) {
    
    /**
     * Stays null until a fetch succeeds; while null, checkUrl allows every URL.
     */
    private var currentConfig: FilteringConfig? = null
    /**
     * Starting at zero makes the first checkUrl refresh even if initialize was never called.
     */
    private var lastConfigUpdate = 0L
    private val configCacheDuration = 5 * 60 * 1000L // 5 minutes
    
    suspend fun initialize() {
        refreshConfiguration()
    }
    
    suspend fun checkUrl(url: String): FilterResult {
        // Refresh config if cache expired
        if (System.currentTimeMillis() - lastConfigUpdate > configCacheDuration) {
            refreshConfiguration()
        }
        
        val config = currentConfig ?: return FilterResult(true, "No configuration")
        
        // Check whitelist first, on the host and its parent domains
        val host = try { URI(url).host } catch (e: Exception) { null }
        // Prefixing both sides with a dot matches the host and its subdomains only: entry
        // example.com matches a.example.com but not badexample.com.
        if (config.allowedUrls.any { ".$host".endsWith(".$it", ignoreCase = true) }) {
            return FilterResult(true, "whitelisted")
        }
        
        // Check blacklist
        if (config.blockedUrls.any { url.contains(it, ignoreCase = true) }) {
            return FilterResult(false, "blocked_url")
        }
        
        // Check filtering rules (sorted by priority)
        val sortedRules = config.rules.sortedByDescending { it.priority }
        
        // The first matching rule decides; sortedByDescending is stable, so rules with equal
        // priority keep their list order.
        for (rule in sortedRules) {
            if (matchesRule(url, rule)) {
                // Check for device-specific overrides
                if (config.deviceOverrides.containsKey(rule.id)) {
                    // A stored true allows and false blocks, whatever the rule's own action.
                    val overrideAction = config.deviceOverrides[rule.id] == true
                    return FilterResult(
                        allowed = overrideAction,
                        reason = if (overrideAction) "allowed_by_override" else "blocked_by_override",
                        ruleId = rule.id
                    )
                }
                
                return FilterResult(
                    allowed = rule.action == "allow",
                    reason = if (rule.action == "block") "blocked_by_rule" else "allowed_by_rule",
                    ruleId = rule.id,
                    categoryId = rule.categoryId
                )
            }
        }
        
        // Default action
        return FilterResult(
            allowed = config.defaultAction == "allow",
            reason = "default_action"
        )
    }
    
    private fun matchesRule(url: String, rule: FilteringRule): Boolean {
        return try {
            when (rule.type) {
                "domain" -> {
                    val uri = URI(url)
                    // A URI without a host yields an empty string here.
                    val host = uri.host ?: ""
                    host.equals(rule.pattern, ignoreCase = true) ||
                    host.endsWith(".${rule.pattern}", ignoreCase = true)
                }
                "url_pattern" -> {
                    url.contains(rule.pattern, ignoreCase = true)
                }
                "keyword" -> {
                    url.contains(rule.pattern, ignoreCase = true)
                }
                "regex" -> {
                    // The pattern is compiled on every call; a bad pattern throws and is caught
                    // below as no match.
                    val regex = Pattern.compile(rule.pattern, Pattern.CASE_INSENSITIVE)
                    regex.matcher(url).find()
                }
                else -> false
            }
        } catch (e: Exception) {
            // Invalid regex or URL format
            false
        }
    }
    
    private suspend fun refreshConfiguration() {
        withContext(Dispatchers.IO) {
            try {
                val deviceId = configManager.getDeviceId()
                // The held version, or 0 before any configuration, is sent with the request.
                val currentVersion = currentConfig?.version ?: 0
                
                val newConfig = apiClient.getConfiguration(deviceId, currentVersion)
                if (newConfig != null) {
                    currentConfig = newConfig
                }
            } catch (e: Exception) {
                // Keep the previous configuration on failure
            }
            // Set even after a failed fetch, so an unreachable server is retried at most once per
            // cache period instead of on every check.
            lastConfigUpdate = System.currentTimeMillis()
        }
    }
    
    fun getContentFilterRules(): List<FilteringRule> {
        val config = currentConfig ?: return emptyList()
        // Keeps only rules that are neither block-page rules nor block actions.
        return config.rules.filter { it.contentFilterType != "block_page" && it.action != "block" }
    }
}
