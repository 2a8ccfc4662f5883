/*
 * Robolectric tests drive the browser, the engine and the settings screen against a loopback HTTP
 * server that always answers with CONFIG. withServer starts the server on a free port and passes
 * its base URL. Network work runs off the main thread, so await idles the main looper and polls
 * until a result appears. Tests that depend on the saved server URL set it first. StartBrowser is
 * a manual entry point driven by the server and url system properties.
 */
package com.garvelix.browser

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.view.menu.MenuBuilder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * In this raw string \\d is JSON's escape for a backslash, so rule 4's regex is a\d; rule 5
 * supplies the .ad selector that the browser test expects to be hidden.
 */
const val CONFIG = """{"version":3,"default_action":"block","allowed_urls":["ok.test"],"blocked_urls":["bad.test"],
"device_overrides":{"3":true},"rules":[{"id":1,"type":"domain","pattern":"x.test","action":"block","category_id":4,"priority":9},
{"id":2,"type":"keyword","pattern":"x","action":"allow","priority":1},{"id":3,"type":"url_pattern","pattern":"/ad/","action":"block","priority":5},
{"id":4,"type":"regex","pattern":"a\\d","action":"block","priority":5},
{"id":5,"type":"domain","pattern":"news.test","action":"allow","priority":1,"content_filter_type":"hide","content_selector":".ad"}]}"""

// Runs block with the URL of a loopback configuration server that answers with CONFIG.
fun withServer(block: (String) -> Unit) {
    // Port 0 takes a free port; only paths under the context below answer, so a base URL ending in
    // /x gets 404.
    val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
    server.createContext("/api/config_endpoint.php") {
        // Using CONFIG.length as the byte count holds only because CONFIG is plain ASCII.
        it.sendResponseHeaders(200, CONFIG.length.toLong())
        it.responseBody.use { body -> body.write(CONFIG.toByteArray()) }
    }
    server.start()
    try {
        block("http://${server.address.hostString}:${server.address.port}")
    } finally {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0)
    }
}

// Idles the main looper until get() gives a value.
fun <T> await(get: () -> T?): T {
    // Up to 250 tries with 20 ms sleeps, roughly five seconds, before failing.
    repeat(250) {
        // Runs the tasks posted to the paused main looper, such as coroutine steps resumed after
        // IO work.
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}

/**
 * setup() runs create, start and resume, so onResume starts loading the configuration; a null url
 * starts with no data.
 */
fun startBrowser(url: String?) =
    Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, url?.let(Uri::parse))).setup()

// The start (see README), which plain mvn test doesn't run.
@RunWith(RobolectricTestRunner::class)
class StartBrowser {
    @Test
    fun start() {
        System.getProperty("server")?.let { ConfigManager.getInstance(RuntimeEnvironment.getApplication()).setApiBaseUrl(it) }
        val url = System.getProperty("url")
        val webView = startBrowser(url).get().webView
        val shadow = shadowOf(webView)
        // Prints whichever appears first, the loaded URL or the block page HTML.
        println(await { shadow.lastLoadedUrl ?: shadow.lastLoadDataWithBaseURL?.data })
        // Robolectric's WebView loads no pages, so onPageFinished is called by hand to produce the
        // hide script.
        shadow.webViewClient.onPageFinished(webView, url)
        println("Script run: ${shadow.lastEvaluatedJavascript}")
    }
}

@RunWith(RobolectricTestRunner::class)
class BrowserTest {

    private val configManager = ConfigManager.getInstance(RuntimeEnvironment.getApplication())
    private lateinit var settings: SettingsActivity

    private fun launchSettings() {
        // A known stored URL makes the settings field's starting text predictable.
        configManager.setApiBaseUrl("http://old.test")
        settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun view(id: Int): TextView = settings.findViewById(id)

    private fun toast() = await { ShadowToast.getTextOfLatestToast() }

    @Test
    fun checkUrlAppliesListsThenRulesByPriorityOverridesAndDefault() = withServer { url ->
        val engine = FilteringEngine(ApiClient(url), configManager)
        val results = runBlocking {
            engine.initialize()
            // Expected trace: ok.test is the listed host in the first URL and bad.test in the
            // second; in m.x.test, rule 1 (priority 9) beats keyword rule 2; y.test/x matches only
            // rule 2; y.test/ad/ matches block rule 3, which override 3 turns into an allow; A1
            // still matches a\d, so case is ignored; y.test/a matches nothing and gets the block
            // default.
            listOf("ok.test/bad.test", "bad.test/?ok.test", "m.x.test", "y.test/x", "y.test/ad/", "y.test/A1", "y.test/a")
                .map { engine.checkUrl("http://$it") }
        }
        // FilterResult equality compares all four fields, including the null rule and category
        // ids.
        assertEquals(
            listOf(
                FilterResult(true, "whitelisted"), FilterResult(false, "blocked_url"),
                FilterResult(false, "blocked_by_rule", 1, 4), FilterResult(true, "allowed_by_rule", 2),
                FilterResult(true, "allowed_by_override", 3), FilterResult(false, "blocked_by_rule", 4),
                FilterResult(false, "default_action")
            ),
            results
        )
    }

    @Test
    fun browserLoadsAnAllowedUrlHidesContentAndBlocksALink() = withServer { url ->
        configManager.setApiBaseUrl(url)
        // The launch URL is opened only after initialize, and allow rule 5 lets news.test load.
        val webView = startBrowser("http://news.test/").get().webView
        val shadow = shadowOf(webView)
        assertEquals("http://news.test/", await { shadow.lastLoadedUrl })
        shadow.webViewClient.onPageFinished(webView, "http://news.test/")
        assertTrue(shadow.lastEvaluatedJavascript.contains("querySelectorAll(\".ad\")"))
        // x.test hits block rule 1, so the block page shows that reason.
        shadow.webViewClient.shouldOverrideUrlLoading(webView, "http://x.test/")
        assertTrue(await { shadow.lastLoadDataWithBaseURL }.data.contains("blocked_by_rule"))
    }

    @Test
    fun browserMenuOpensSettingsAndANewServerUrlIsUsedOnReturn() = withServer { url ->
        configManager.setApiBaseUrl("$url/x")
        val browser = startBrowser(null)
        val menu = MenuBuilder(browser.get())
        browser.get().onCreateOptionsMenu(menu)
        // Robolectric records the started activity instead of launching it.
        menu.performItemAction(menu.getItem(0), 0)
        assertEquals("Settings", menu.getItem(0).title)
        assertEquals(SettingsActivity::class.java.name, shadowOf(browser.get()).nextStartedActivity.component?.className)
        configManager.setApiBaseUrl(url)
        // The pause and resume rerun onResume, which sees the changed URL and builds an engine
        // that loads CONFIG, so bad.test is blocked by the list.
        val webView = browser.pause().resume().get().webView
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "http://bad.test/")
        assertTrue(await { shadowOf(webView).lastLoadDataWithBaseURL }.data.contains("blocked_url"))
    }

    @Test
    fun settingsShowSavedValuesClearCacheAndUpFinishes() {
        configManager.setDeviceName("Den")
        launchSettings()
        assertEquals("http://old.test", view(R.id.apiUrlEditText).text.toString())
        assertEquals(configManager.getDeviceId(), view(R.id.deviceIdTextView).text.toString())
        assertEquals("Den", view(R.id.deviceNameEditText).text.toString())
        view(R.id.clearCacheButton).performClick()
        assertEquals("Cache cleared", toast())
        // The up arrow arrives as android.R.id.home.
        shadowOf(settings).clickMenuItem(android.R.id.home)
        assertTrue(settings.isFinishing)
    }

    @Test
    fun saveRejectsAnEmptyUrlElseStoresBothAndCloses() {
        launchSettings()
        // A single space counts as empty, so the stored URL must stay unchanged.
        view(R.id.apiUrlEditText).text = " "
        view(R.id.deviceNameEditText).text = "Hall"
        view(R.id.saveButton).performClick()
        assertEquals("API URL cannot be empty" to "http://old.test", toast() to configManager.getApiBaseUrl())
        view(R.id.apiUrlEditText).text = "http://new.test"
        view(R.id.saveButton).performClick()
        assertEquals("Settings saved successfully", toast())
        assertEquals("http://new.test" to "Hall", configManager.getApiBaseUrl() to configManager.getDeviceName())
        assertTrue(settings.isFinishing)
    }

    @Test
    fun testConnectionUsesTheFieldAndReportsEachOutcome() = withServer { url ->
        launchSettings()
        fun test(apiUrl: String): String {
            // Clearing old toasts makes toast() wait for this click's message.
            ShadowToast.reset()
            view(R.id.apiUrlEditText).text = apiUrl
            view(R.id.testConnectionButton).performClick()
            return toast()
        }
        assertEquals("Connection successful!", test(url))
        assertEquals("Please enter an API URL", test(""))
        assertTrue(test("$url/x").startsWith("Connection failed. Server returned no data."))
        // The socket is closed right after taking a free port, so nothing listens there and the
        // connection is refused.
        assertTrue(test("http://localhost:${ServerSocket(0).use { it.localPort }}").startsWith("Cannot connect to server."))
        // Testing a connection never saves the field's URL.
        assertEquals("http://old.test", configManager.getApiBaseUrl())
    }
}
