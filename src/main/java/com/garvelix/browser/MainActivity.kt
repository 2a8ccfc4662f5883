/*
 * Hosts one WebView whose navigation goes through the filtering engine. Each followed link is
 * cancelled and handed to openUrl, which checks it in a coroutine and either loads it or shows an
 * inline block page. After each page finishes, every content-filter rule with a selector hides the
 * matching elements through JavaScript. onResume builds a new engine whenever the saved server URL
 * differs from the one in use, and opens the launch URL after initialize returns. A menu item
 * opens the settings screen.
 */
package com.garvelix.browser

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Read directly by the tests through the activity.
     */
    lateinit var webView: WebView
    private lateinit var configManager: ConfigManager
    private lateinit var filteringEngine: FilteringEngine
    /**
     * Null until the first onResume, so the first resume always builds an engine.
     */
    private var apiBaseUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                openUrl(url)
                // Returning true cancels WebView's own navigation, so a page loads only if the
                // check in openUrl allows it.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // Relies on onResume having already assigned filteringEngine.
                for (rule in filteringEngine.getContentFilterRules()) {
                    // Rules with no selector are skipped; quote makes a JavaScript string literal,
                    // so .ad becomes ".ad".
                    val selector = JSONObject.quote(rule.contentSelector ?: continue)
                    view.evaluateJavascript("document.querySelectorAll($selector).forEach(e => e.style.display = 'none')", null)
                }
            }
        }
        setContentView(webView)
        configManager = ConfigManager.getInstance(this)
    }

    override fun onResume() {
        super.onResume()
        // Built on start and after a new server URL was saved; the start URL waits for the configuration.
        val url = configManager.getApiBaseUrl()
        // An ordinary pause and resume keeps the current engine and its loaded configuration.
        if (url == apiBaseUrl) return
        apiBaseUrl = url
        val engine = FilteringEngine(ApiClient(url), configManager)
        filteringEngine = engine
        lifecycleScope.launch {
            engine.initialize()
            intent.dataString?.let { openUrl(it) }
            // Clearing the data stops a later rebuild from opening the launch URL again.
            intent.data = null
        }
    }

    private fun openUrl(url: String) {
        lifecycleScope.launch {
            val result = filteringEngine.checkUrl(url)
            if (result.allowed) {
                webView.loadUrl(url)
            } else {
                // The block page shows the URL and the result's reason code, such as blocked_url.
                webView.loadDataWithBaseURL(null, "<h1>Blocked</h1><p>$url</p><p>${result.reason}</p>", "text/html", "UTF-8", null)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Selecting the item starts this intent through the default menu handling.
        menu.add("Settings").intent = Intent(this, SettingsActivity::class.java)
        return true
    }
}
