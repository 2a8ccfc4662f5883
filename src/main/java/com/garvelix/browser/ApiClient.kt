/*
 * Fetches a device's filtering configuration from the server and turns its JSON into a
 * FilteringConfig. getConfiguration sends a GET with the device id and the caller's current
 * version on the IO dispatcher, and reads the body only on HTTP 200. A non-blank body goes to
 * parseConfig, which maps each JSON field onto the constructors by position, using the items
 * helper to turn arrays into lists.
 */
package com.garvelix.browser

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ApiClient(private val baseUrl: String) {

    // Null for no configuration (not 200, e.g. 304, or no body); network errors are thrown.
    suspend fun getConfiguration(deviceId: String, currentVersion: Int): FilteringConfig? = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/api/config_endpoint.php?device_id=$deviceId&version=$currentVersion")
        val connection = url.openConnection() as HttpURLConnection
        try {
            // Reading responseCode sends the request; any other status returns null here, and the
            // finally block still disconnects.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return@withContext null
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // Malformed JSON or a missing required key throws JSONException out of parseConfig to
            // the caller.
            if (body.isBlank()) null else parseConfig(JSONObject(body))
        } finally {
            connection.disconnect()
        }
    }

    private fun parseConfig(json: JSONObject): FilteringConfig {
        // JSON object keys are strings, so each override key goes through toInt, for example
        // {"3":true} becoming 3 to true; a non-numeric key throws NumberFormatException.
        val overrides = json.getJSONObject("device_overrides")
        // Arguments are positional and must keep the constructors' order; category_id and
        // content_selector become null when absent or JSON null, and content_filter_type falls
        // back to block_page.
        return FilteringConfig(
            json.getInt("version"),
            json.getJSONArray("allowed_urls").items { getString(it) },
            json.getJSONArray("blocked_urls").items { getString(it) },
            json.getJSONArray("rules").items { getJSONObject(it) }.map { rule ->
                FilteringRule(
                    rule.getInt("id"), rule.getString("type"), rule.getString("pattern"), rule.getString("action"),
                    if (rule.isNull("category_id")) null else rule.getInt("category_id"), rule.getInt("priority"),
                    rule.optString("content_filter_type", "block_page"),
                    if (rule.isNull("content_selector")) null else rule.getString("content_selector")
                )
            },
            overrides.keys().asSequence().associate { it.toInt() to overrides.getBoolean(it) },
            json.getString("default_action")
        )
    }

    /**
     * Calls the getter with the array as receiver for each index from 0 to length() - 1, so an
     * empty array gives an empty list.
     */
    private fun <T> JSONArray.items(item: JSONArray.(Int) -> T) = List(length()) { item(it) }
}
