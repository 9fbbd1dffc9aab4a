/*
 * Hosts the site in a single WebView with edge-to-edge padding, pull-to-refresh, a progress bar, a
 * connection-error panel and back navigation through WebView history. onCreate wires the views,
 * then navigateWithLocalNetworkPermission may ask for a permission before loadOrRestorePage either
 * restores the saved history or loads mainPageUrl. The WebViewClient callbacks keep the shared
 * fields mainPageUrl, pageLoading and pageFailed in step with navigation and feed
 * XlsxExportChannel and PrintCoordinator. onSaveInstanceState stores the WebView bundle, the
 * current URL and the failure flag, and the next instance applies them only after the permission
 * check passes.
 */
package ch.bratator.mobile

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    /**
     * Built from site_url and used both to keep same-origin navigations inside the WebView and to
     * vet restored history.
     */
    private lateinit var siteOrigin: WebOrigin
    private lateinit var xlsxExport: XlsxExportChannel
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var connectionError: View

    // URL of the current top-level document, persisted alongside the WebView state.
    private lateinit var mainPageUrl: String

    // True while a top-level navigation is in flight; pull-to-refresh is ignored meanwhile.
    private var pageLoading = false

    /**
     * Set only by showConnectionError and cleared when a page starts or a restore begins; while
     * true, refresh, printing, export offers and the print button script are all skipped.
     */
    private var pageFailed = false

    private lateinit var backCallback: OnBackPressedCallback

    // Saved state is applied lazily once the local network permission check passes.
    private var pendingSavedState: Bundle? = null
    /**
     * Once true, later calls to loadOrRestorePage, from retry or a permission grant, reload
     * mainPageUrl instead of restoring the saved bundle again.
     */
    private var webViewInitialized = false

    // Result of the API 37+ local network permission request.
    private val localNetworkPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) loadOrRestorePage() else showConnectionError(permissionDenied = true)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // Applies system bar and cutout insets as padding on the root, then returns them as zero
        // so child views do not pad a second time.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { view, windowInsets ->
            val insetTypes = WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout()
            val insets = windowInsets.getInsets(insetTypes)
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom)
            WindowInsetsCompat.Builder(windowInsets).setInsets(insetTypes, Insets.NONE).build()
        }
        ViewCompat.requestApplyInsets(findViewById(R.id.main))

        webView = findViewById(R.id.web_view)
        xlsxExport = XlsxExportChannel(webView)
        swipeRefresh = findViewById(R.id.swipe_refresh)
        progress = findViewById(R.id.loading_progress)
        connectionError = findViewById(R.id.connection_error)
        siteOrigin = WebOrigin(Uri.parse(getString(R.string.site_url)))
        // On a first launch there is no bundle, so the site URL from resources is used.
        mainPageUrl = savedInstanceState?.getString(STATE_MAIN_PAGE_URL) ?: getString(R.string.site_url)
        pendingSavedState = savedInstanceState

        // Starts disabled so the system back action closes the activity; updateBackNavigation
        // enables it only while the WebView has history to go back to.
        backCallback = object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                webView.goBack()
            }
        }
        onBackPressedDispatcher.addCallback(this, backCallback)

        configureWebView()
        // canScrollVertically(-1) is true while the page can still scroll up, so the refresh
        // gesture starts only when the page is at its top.
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> webView.canScrollVertically(-1) }
        swipeRefresh.setOnRefreshListener {
            // Pull-to-refresh is ignored while a page is loading or has failed.
            if (pageLoading || pageFailed) {
                swipeRefresh.isRefreshing = false
            } else {
                webView.reload()
            }
        }
        // If the permission was denied before any load, webViewInitialized is still false and
        // retry takes the restore path; otherwise it reloads mainPageUrl, which onReceivedError
        // set to the failing URL.
        findViewById<View>(R.id.retry_button).setOnClickListener { navigateWithLocalNetworkPermission() }
        navigateWithLocalNetworkPermission()
    }

    /**
     * On API 37+, when the site requires it, requests `ACCESS_LOCAL_NETWORK` before
     * loading the page. Otherwise the page loads immediately.
     */
    private fun navigateWithLocalNetworkPermission() {
        // All three conditions must hold to prompt; below API 37, or when the site flag is false,
        // the page loads at once.
        if (
            Build.VERSION.SDK_INT >= 37 &&
            resources.getBoolean(R.bool.requires_local_network_permission) &&
            ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_LOCAL_NETWORK")
                != PackageManager.PERMISSION_GRANTED
        ) {
            localNetworkPermission.launch("android.permission.ACCESS_LOCAL_NETWORK")
        } else {
            loadOrRestorePage()
        }
    }

    /**
     * Load the main page into the WebView, or restore from the saved state bundle.
     * Restored history is only kept when every item is from the expected origin;
     * otherwise the history is cleared and `site_url` is loaded.
     */
    private fun loadOrRestorePage() {
        // This path leaves pageFailed as it is; onPageStarted clears it when the reload begins.
        if (webViewInitialized) {
            webView.loadUrl(mainPageUrl)
            return
        }
        // also returns the held bundle and, in the same step, marks the WebView initialized and
        // hides any error panel, whether or not a bundle existed.
        val state = pendingSavedState.also {
            webViewInitialized = true
            pendingSavedState = null
            pageFailed = false
            connectionError.visibility = View.GONE
        }
        // Null both when there was no saved WebView bundle and when restoreState could not restore
        // it.
        val restoredList = state?.getBundle(STATE_WEB_VIEW)?.let { webView.restoreState(it) }

        // An empty list, or any item with a null URL or another origin, rejects the whole history;
        // for example, three items with one from a different host give null.
        val trustedList = restoredList?.takeIf { list ->
            list.size > 0 && (0 until list.size).all { index ->
                val itemUrl = list.getItemAtIndex(index).url
                itemUrl != null && siteOrigin.matches(Uri.parse(itemUrl))
            }
        }

        // Separates a rejected restore from having nothing to restore, so only the first clears
        // history and resets the URL.
        if (restoredList != null && trustedList == null) {
            // Do not restore history that is not entirely from the site origin.
            webView.clearHistory()
            mainPageUrl = getString(R.string.site_url)
        }

        // Trusted history with a saved failure shows the error panel without loading; trusted
        // history without a failure loads nothing, since the restored entry is shown; all other
        // cases load mainPageUrl.
        if (trustedList != null && state?.getBoolean(STATE_PAGE_FAILED) == true) {
            showConnectionError()
        } else if (trustedList == null) {
            webView.loadUrl(mainPageUrl)
        }
        updateBackNavigation()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        WebView.setWebContentsDebuggingEnabled(false)

        val settings = webView.settings
        val userAgent = settings.userAgentString
        // Splitting on whitespace matches the token only as a whole word, so the suffix is never
        // appended twice.
        if (userAgent.split(Regex("\\s+")).none { it == "BRATATOR-Android/1" }) {
            settings.userAgentString = "$userAgent BRATATOR-Android/1"
        }
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        webView.webViewClient = object : WebViewClient() {
            // Returning true cancels the WebView's own load; false lets it proceed.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                // Subframes may load http and https but no other scheme; a null scheme equals
                // neither, so it is blocked.
                if (!request.isForMainFrame) {
                    val scheme = uri.scheme
                    return !scheme.equals("https", ignoreCase = true) &&
                        !scheme.equals("http", ignoreCase = true)
                }
                // A print signal never navigates; printing starts only for a user gesture on the
                // settled, non-failed main page that is currently shown.
                if (PrintRoute.isPrintSignal(siteOrigin, uri)) {
                    if (request.hasGesture() && !pageLoading && !pageFailed && view.url == mainPageUrl) {
                        PrintCoordinator.start(this@MainActivity, view, siteOrigin)
                    }
                    return true
                }
                if (siteOrigin.matches(uri)) return false

                // External applications are only launched for links the user activated.
                if (request.hasGesture()) {
                    // Schemes other than these three, and any load without a gesture, fall through
                    // and are dropped by the return below.
                    when {
                        uri.scheme.equals("https", ignoreCase = true) -> {
                            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                                addCategory(Intent.CATEGORY_BROWSABLE)
                            }
                            openExternalLink(intent)
                        }
                        uri.scheme.equals("tel", ignoreCase = true) ->
                            openExternalLink(Intent(Intent.ACTION_DIAL, uri))
                        uri.scheme.equals("mailto", ignoreCase = true) ->
                            openExternalLink(Intent(Intent.ACTION_SENDTO, uri))
                    }
                }
                return true
            }

            // Every new main-frame document resets export and print state and becomes the tracked
            // URL; the progress bar stays hidden while the refresh spinner is already showing.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                xlsxExport.onDocumentStarted()
                PrintCoordinator.onPageStarted(view)
                mainPageUrl = url
                pageLoading = true
                pageFailed = false
                connectionError.visibility = View.GONE
                progress.progress = 0
                progress.visibility = if (swipeRefresh.isRefreshing) View.GONE else View.VISIBLE
                updateBackNavigation()
            }

            override fun onPageFinished(view: WebView, url: String) {
                val committedUrl = view.url
                // An export is offered only when the finished URL, the tracked URL and the
                // committed URL are all accepted by XlsxExportChannel and no error occurred.
                val validDownload = !pageFailed &&
                    XlsxExportChannel.accepts(url) &&
                    XlsxExportChannel.accepts(mainPageUrl) &&
                    XlsxExportChannel.accepts(committedUrl)
                if (validDownload && committedUrl != null) xlsxExport.offer(committedUrl)

                // A finish whose URL differs from the tracked or committed URL is treated as stale
                // and leaves the loading state alone, unless it was a valid export, which ends the
                // load here.
                if (url != mainPageUrl || url != committedUrl) {
                    if (validDownload) {
                        pageLoading = false
                        swipeRefresh.isRefreshing = false
                        progress.visibility = View.GONE
                        updateBackNavigation()
                    }
                    return
                }
                pageLoading = false
                swipeRefresh.isRefreshing = false
                progress.visibility = View.GONE
                updateBackNavigation()
                // The button script is injected only after a clean finish of a print document on
                // the current page.
                if (!pageFailed && PrintRoute.isPrintDocument(
                        siteOrigin,
                        Uri.parse(url)
                    )
                ) {
                    view.evaluateJavascript(PrintRoute.installButtonScript(url), null)
                }
            }

            // Leaving for a URL the channel rejects drops the pending export; during a load the
            // offer is left to onPageFinished, so it is made here only when idle.
            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                if (!XlsxExportChannel.accepts(url)) {
                    xlsxExport.invalidate()
                } else if (!pageLoading) {
                    xlsxExport.offer(url)
                }
                updateBackNavigation()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Subresource errors are ignored; only a main-frame failure replaces the page with
                // the error panel.
                if (request.isForMainFrame) {
                    xlsxExport.invalidate()
                    // Remember the failing URL so a retry loads it again.
                    mainPageUrl = request.url.toString()
                    showConnectionError()
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // The bar hides at 100 percent, after a failure, or while the refresh spinner
                // already shows progress.
                progress.visibility = if (pageFailed || swipeRefresh.isRefreshing || newProgress >= 100) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
        }
    }

    /**
     * Only sets flags and views; it does not stop the WebView, and the explanation line is shown
     * only when permission was refused.
     */
    private fun showConnectionError(permissionDenied: Boolean = false) {
        pageFailed = true
        pageLoading = false
        swipeRefresh.isRefreshing = false
        progress.visibility = View.GONE
        findViewById<View>(R.id.permission_explanation)
            .visibility = if (permissionDenied) View.VISIBLE else View.GONE
        connectionError.visibility = View.VISIBLE
    }

    private fun updateBackNavigation() {
        backCallback.isEnabled = webView.canGoBack()
    }

    /**
     * When no app handles the intent, a toast replaces the crash that the exception would
     * otherwise cause.
     */
    private fun openExternalLink(intent: Intent) {
        try {
            startActivity(intent)
        } catch (exception: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_link_application, Toast.LENGTH_LONG).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // If the permission check never finished, the earlier bundle is passed through so state
        // survives another recreation.
        val webViewState = when {
            webViewInitialized -> Bundle().also(webView::saveState)
            else -> pendingSavedState?.getBundle(STATE_WEB_VIEW)
        }
        outState.putBundle(STATE_WEB_VIEW, webViewState)
        outState.putString(STATE_MAIN_PAGE_URL, mainPageUrl)
        val failed = when {
            webViewInitialized -> pageFailed
            else -> pendingSavedState?.getBoolean(STATE_PAGE_FAILED) == true
        }
        outState.putBoolean(STATE_PAGE_FAILED, failed)
    }

    /**
     * The export channel and print coordinator are released first, then loading stops and the
     * WebView is detached from its parent before it is destroyed.
     */
    override fun onDestroy() {
        xlsxExport.destroy()
        PrintCoordinator.onActivityDestroyed(this)
        webView.stopLoading()
        webView.webChromeClient = null
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        super.onDestroy()
    }

    /**
     * Keys used by onCreate, loadOrRestorePage and onSaveInstanceState to read and write the state
     * bundle.
     */
    private companion object {
        // Keys for the persisted Bundle stored via onSaveInstanceState.
        const val STATE_WEB_VIEW = "web_view"
        const val STATE_MAIN_PAGE_URL = "main_page_url"
        const val STATE_PAGE_FAILED = "page_failed"
    }
}
