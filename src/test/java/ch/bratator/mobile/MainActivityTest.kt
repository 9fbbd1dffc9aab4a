/*
 * Runs MainActivity under Robolectric, launched by the manifest's launcher intent, and checks
 * loading, link routing, pull to refresh, the error panel, back handling, state restore and
 * WebOrigin matching. The tests do not drive a real page: they call the WebView client callbacks
 * from the WebView's shadow by hand, in the order a real load fires them, and then read views,
 * started intents, toasts and history. Every test launches a fresh activity. The helpers at the
 * end (launch, webView, connectionFailure, request) are shared with the print, update and launcher
 * tests in the same package.
 */
package ch.bratator.mobile

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The start URL as MainActivity loads it, trailing slash included; the asserts compare
     * lastLoadedUrl against it by exact string equality.
     */
    private val site = "https://portal.example/"

    @Test
    fun launchLoadsTheSiteEdgeToEdgeWithTheUserAgentTokenOnce() {
        val activity = launch().get()
        val web = activity.webView
        assertEquals(site, shadowOf(web).lastLoadedUrl)
        // Counting the space-separated token, rather than testing that it is contained, fails both
        // when the token is missing and when it is appended twice (count 2).
        assertEquals(1, web.settings.userAgentString.split(" ").count { it == "BRATATOR-Android/1" })
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.connection_error).visibility)

        // Window insets of 24 on top and 48 at the bottom, dispatched to the root, must come back
        // as exactly that padding, so the content clears the system bars while drawing edge to
        // edge.
        val root = activity.findViewById<View>(R.id.main)
        val bars = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        ViewCompat.dispatchApplyWindowInsets(root, bars)
        assertEquals(listOf(0, 24, 0, 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))

        val progress = activity.findViewById<View>(R.id.loading_progress)
        // onPageStarted shows the progress bar and a progress of 100 hides it, with no
        // onPageFinished in between.
        shadowOf(web).webViewClient.onPageStarted(web, site, null)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun linksStayOnTheSiteOrOpenAnotherAppWhenTapped() {
        val activity = launch().get()
        val web = activity.webView
        val client = shadowOf(web).webViewClient
        val application = shadowOf(activity.application)

        // False means the WebView loads a same-origin link itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://portal.example/orders")))
        // Each outside link must be taken by the app (true) and turned into one intent whose data
        // is the tapped Uri: web links become ACTION_VIEW, tel: becomes ACTION_DIAL and mailto:
        // becomes ACTION_SENDTO.
        assertEquals(
            mapOf(
                "https://other.example/doc" to Intent.ACTION_VIEW,
                "tel:+41000000000" to Intent.ACTION_DIAL,
                "mailto:office@portal.example" to Intent.ACTION_SENDTO,
            ),
            listOf("https://other.example/doc", "tel:+41000000000", "mailto:office@portal.example").associateWith {
                assertTrue(client.shouldOverrideUrlLoading(web, request(it)))
                // nextStartedActivity takes the oldest started intent off the queue, so each pass
                // of the loop sees only the intent of its own tap.
                application.nextStartedActivity.also { intent -> assertEquals(Uri.parse(it), intent.data) }.action
            },
        )

        // A load that the user did not tap, or a scheme the app does not hand on, is dropped.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", gesture = false)))
        // An intent: URL is taken (true) but handed to no app.
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;end")))
        // Null also shows that the loop above consumed every intent it caused.
        assertNull(application.nextStartedActivity)

        // With no app to take it, a toast says so.
        application.checkActivities(true)
        // With checkActivities on, starting an intent that no activity resolves fails, so the same
        // link that opened above now ends in the toast.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/doc")))
        assertEquals(activity.getString(R.string.no_link_application), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pullToRefreshReloadsOnlyWhenIdle() {
        val activity = launch().get()
        val web = activity.webView
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        // SwipeRefreshLayout has no getter for its listener, so the private mListener field is
        // read by reflection; the test depends on that field name.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener

        // While no page is loading, a pull reloads once.
        refresh.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)

        // After onPageStarted the page counts as loading, so a second pull leaves the reload count
        // at 1 and turns the spinner off rather than leaving it running.
        shadowOf(web).webViewClient.onPageStarted(web, "https://portal.example/orders", null)
        swipe.isRefreshing = true
        refresh.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun mainFrameErrorShowsThePanelAndRetryLoadsTheFailingUrl() {
        val activity = launch().get()
        val web = activity.webView
        val client = shadowOf(web).webViewClient
        val panel = activity.findViewById<View>(R.id.connection_error)

        // An error on a subresource (not the main frame) leaves the panel hidden.
        client.onReceivedError(web, request("https://portal.example/image.png", mainFrame = false), connectionFailure)
        assertEquals(View.GONE, panel.visibility)

        // A host-lookup failure of the main frame shows the panel and keeps the local network
        // explanation hidden.
        client.onReceivedError(web, request("https://portal.example/orders"), connectionFailure)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.permission_explanation).visibility)

        // Retry loads the URL that failed, not the start URL, and the next onPageStarted hides the
        // panel.
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals("https://portal.example/orders", shadowOf(web).lastLoadedUrl)
        client.onPageStarted(web, "https://portal.example/orders", null)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun backGoesThroughHistoryThenClosesTheApp() {
        val activity = launch().get()
        val web = activity.webView
        val client = shadowOf(web).webViewClient
        // Two history entries, with the activity told that the current page is the orders page, so
        // the first back press goes back in the WebView.
        shadowOf(web).pushEntryToHistory(site)
        shadowOf(web).pushEntryToHistory("https://portal.example/orders")
        client.doUpdateVisitedHistory(web, "https://portal.example/orders", false)

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)

        // Once the current page is the start URL, back calls no goBack (the count stays 1) and
        // finishes the activity.
        client.doUpdateVisitedHistory(web, site, false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresOnlyHistoryFromTheSiteAndKeepsTheFailure() {
        // History holding only site pages survives recreation without clearHistory, together with
        // the current URL and the visible error panel.
        val trusted = launch()
        shadowOf(trusted.get().webView).pushEntryToHistory("https://portal.example/orders")
        shadowOf(trusted.get().webView).webViewClient
            .onReceivedError(trusted.get().webView, request("https://portal.example/orders"), connectionFailure)
        val restored = trusted.recreate().get()
        assertFalse(shadowOf(restored.webView).wasClearHistoryCalled())
        assertEquals("https://portal.example/orders", restored.webView.url)
        assertEquals(View.VISIBLE, restored.findViewById<View>(R.id.connection_error).visibility)

        // One entry from another origin in the history makes the recreated activity clear the
        // history and load the start URL again.
        val foreign = launch()
        shadowOf(foreign.get().webView).pushEntryToHistory("https://portal.example/orders")
        shadowOf(foreign.get().webView).pushEntryToHistory("https://other.example/")
        val reset = foreign.recreate().get()
        assertTrue(shadowOf(reset.webView).wasClearHistoryCalled())
        assertEquals(site, shadowOf(reset.webView).lastLoadedUrl)
    }

    @Test
    fun webOriginMatchesSchemeHostAndEffectivePort() {
        // Scheme and host compare without regard to case, and an explicit 443 (or 80 for http)
        // equals no port; another scheme, port or host, or a mailto: URI, does not match. A
        // non-http(s) origin or one without a host throws IllegalArgumentException.
        val origin = WebOrigin(Uri.parse("https://portal.example/"))
        assertTrue(origin.matches(Uri.parse("HTTPS://Portal.Example:443/a?b")))
        assertFalse(origin.matches(Uri.parse("http://portal.example/")))
        assertFalse(origin.matches(Uri.parse("https://portal.example:8443/")))
        assertFalse(origin.matches(Uri.parse("https://other.example/")))
        assertFalse(origin.matches(Uri.parse("mailto:portal.example")))
        assertTrue(WebOrigin(Uri.parse("http://portal.example")).matches(Uri.parse("http://portal.example:80/")))
        assertThrows(IllegalArgumentException::class.java) { WebOrigin(Uri.parse("ftp://portal.example/")) }
        assertThrows(IllegalArgumentException::class.java) { WebOrigin(Uri.parse("https:///path")) }
    }
}

// Starts the app as the launcher does, with the intent that the manifest resolves, up to resumed.
internal fun launch(): ActivityController<MainActivity> {
    val context = RuntimeEnvironment.getApplication()
    // The !! fails the test at once if the manifest declares no launcher activity for the package.
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // setup() drives the activity through create, start and resume, so the first load and the
    // update check have already started when this returns.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/**
 * Reaches the WebView by its layout id; tests use it to get at the WebView's shadow.
 */
internal val MainActivity.webView: WebView get() = findViewById(R.id.web_view)

/**
 * A main-frame host-lookup failure; the tests use it wherever a page has to fail to load, and with
 * it the local network explanation stays hidden.
 */
internal val connectionFailure = object : WebResourceError() {
    override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
    override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
}

/**
 * Defaults to a tapped main-frame GET with no headers and no redirect, so a test sets only the
 * flag it checks, such as a subresource or an untapped load.
 */
internal fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = true) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = gesture
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
