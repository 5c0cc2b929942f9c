/*
 * Hosts one web app in a full-screen WebView and keeps it under a loading overlay until a script
 * confirms the page has rendered content. It offers a retry when a load fails or stalls. Each
 * main-frame load bumps loadGeneration, and every timeout, readiness poll and script callback
 * compares the generation it captured with the current one, so work from an older load is dropped.
 * hasShownWebContent and isShowingLoadFailure are shared by the WebView callbacks and the overlay
 * methods, and they decide which of them may still change the overlay. A stored shell version,
 * compared on create, decides whether this launch bypasses the HTTP cache, clears WebView state
 * and removes the page's service workers and Cache Storage once.
 */
package com.valnolio.app

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.valnolio.app.res.R
import com.valnolio.app.res.databinding.ActivityMainBinding

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val launchUrl = "https://daily-listen.example/"
    /**
     * Sent as the app_shell query value by buildLaunchUrl and stored in preferences, so changing
     * it makes the next launch load fresh and clean the page's caches once.
     */
    private val webShellVersion = "20260825-v1"
    private val webViewStatePrefs = "daily_listening_webview"
    private val webShellVersionKey = "web_shell_version"
    /**
     * Time after a main-frame start within which the page must be revealed, or else the retry
     * state is shown.
     */
    private val loadTimeoutMs = 15_000L
    /**
     * Interval between readiness polls in checkRenderedPage while the page is not yet ready.
     */
    private val pageReadyCheckDelayMs = 250L
    private val mainHandler = Handler(Looper.getMainLooper())

    private var hasShownWebContent = false
    private var isShowingLoadFailure = false
    /**
     * Incremented on every main-frame start and in onDestroy, so delayed tasks and script
     * callbacks that carry an older value do nothing.
     */
    private var loadGeneration = 0
    /**
     * True only on a launch where the stored shell version was missing or different, and it stays
     * set for the activity's lifetime.
     */
    private var shouldForceFreshLoad = false
    /**
     * Starts equal to shouldForceFreshLoad but is consumed by the first eligible onPageFinished.
     */
    private var shouldCleanLegacyWebCaches = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureScreenOrientation()
        enableImmersiveMode()

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must run before setupWebView, which reads shouldForceFreshLoad for the cache mode and
        // for state clearing.
        shouldForceFreshLoad = prepareWebViewShellVersion()
        shouldCleanLegacyWebCaches = shouldForceFreshLoad

        setupWebView()
        setupBackNavigation()
        binding.retryButton.setOnClickListener { loadHomePage() }
    }

    private fun configureScreenOrientation() {
        // Smallest width decides the orientation: an 800dp-wide tablet (800 ≥ 600) is locked to
        // landscape, and a 411dp phone is locked to portrait.
        requestedOrientation = if (resources.configuration.smallestScreenWidthDp >= 600) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
    }

    override fun onResume() {
        super.onResume()
        // System bars can come back while the activity is away, so they are hidden again on each
        // resume.
        hideSystemBars()
    }

    override fun onDestroy() {
        // Bumping the generation makes any script callback arriving after destroy return early,
        // and removing callbacks drops pending timeouts and polls.
        loadGeneration += 1
        mainHandler.removeCallbacksAndMessages(null)
        binding.webView.apply {
            stopLoading()
            destroy()
        }
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(binding.webView, true)
        }

        // Clearing happens before the first loadUrl, so the new version starts without cached
        // responses or history.
        if (shouldForceFreshLoad) {
            clearWebRuntimeState()
        }

        binding.webView.apply {
            overScrollMode = View.OVER_SCROLL_NEVER
            setBackgroundColor(getColor(R.color.white))

            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    // Progress only replaces the text while the overlay is up and not in failure,
                    // so a late progress event cannot overwrite the retry prompt.
                    if (isShowingLoadFailure || binding.loadingOverlay.visibility != View.VISIBLE) {
                        return
                    }
                    binding.loadingMessage.text = getString(R.string.loading_progress, newProgress)
                }
            }

            webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // Runs for each main-frame navigation, including links followed inside the
                    // app, so each one gets its own generation and timeout.
                    beginMainFrameLoad()
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // Cleanup starts before the readiness check, which returns false while the
                    // running marker is set, so the page stays covered until cleanup finishes.
                    clearLegacyWebCachesIfNeeded()
                    checkRenderedPage(loadGeneration)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    // Subresource failures are ignored, and only a failing main document shows the
                    // retry state.
                    if (request?.isForMainFrame == true) {
                        showLoadFailure()
                    }
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?,
                ) {
                    // A missing response counts as status 0 and is ignored; a 404 or 503 on the
                    // main document triggers retry, but a 304 does not.
                    if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 0) >= 400) {
                        showLoadFailure()
                    }
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?,
                ) {
                    // Every certificate error cancels the request rather than proceeding, and it
                    // shows the retry prompt unless content is already revealed.
                    handler?.cancel()
                    showLoadFailure()
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?,
                ): Boolean {
                    // 所有页面都在当前 WebView 中打开。
                    return false
                }
            }

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                loadsImagesAutomatically = true
                // Lets pages start audio or video without a tap.
                mediaPlaybackRequiresUserGesture = false
                builtInZoomControls = false
                displayZoomControls = false
                setSupportZoom(false)
                loadWithOverviewMode = true
                useWideViewPort = true
                // Set once at setup, so after a version change every request in this activity goes
                // to the network.
                cacheMode = if (shouldForceFreshLoad) {
                    WebSettings.LOAD_NO_CACHE
                } else {
                    WebSettings.LOAD_DEFAULT
                }
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }

        loadHomePage()
    }

    private fun loadHomePage() {
        binding.webView.apply {
            stopLoading()
            clearHistory()
        }
        showLoadingOverlay()
        binding.webView.loadUrl(buildLaunchUrl())
    }

    private fun beginMainFrameLoad() {
        loadGeneration += 1
        // Captured locally so the timeout below can tell whether a newer load has started since
        // then.
        val generation = loadGeneration
        hasShownWebContent = false
        isShowingLoadFailure = false
        showLoadingOverlay()

        // After 15 000 ms the retry state is shown if this load is still the latest and nothing
        // was revealed; a later navigation changes loadGeneration and disarms this timeout.
        mainHandler.postDelayed({
            if (generation == loadGeneration && !hasShownWebContent) {
                showLoadFailure()
            }
        }, loadTimeoutMs)
    }

    private fun checkRenderedPage(generation: Int) {
        // Polling stops once a newer load has started, content is visible, or the load has failed.
        if (generation != loadGeneration || hasShownWebContent || isShowingLoadFailure) {
            return
        }

        // Reports ready only when loading is complete, cleanup is not running, no .app-loading
        // element remains, a #root element (if present) has children, and the body has visible
        // text.
        val script = """
            (function () {
              if (document.readyState !== 'complete' || !document.body) return false;
              if (document.documentElement.dataset.androidCacheCleanup === 'running') return false;
              if (document.querySelector('.app-loading')) return false;
              var root = document.getElementById('root');
              if (root && root.childElementCount === 0) return false;
              return document.body.innerText.trim().length > 0;
            })();
        """.trimIndent()

        // The result comes back JSON-encoded, so readiness is the text "true". State is checked
        // again because a new load or a failure may happen first. Any other result polls again
        // after 250 ms, until the page is revealed, the timeout fails the load, or a newer load
        // starts.
        binding.webView.evaluateJavascript(script) { result ->
            if (generation != loadGeneration || hasShownWebContent || isShowingLoadFailure) {
                return@evaluateJavascript
            }

            if (result == "true") {
                revealWebContent()
            } else {
                mainHandler.postDelayed(
                    { checkRenderedPage(generation) },
                    pageReadyCheckDelayMs,
                )
            }
        }
    }

    private fun clearLegacyWebCachesIfNeeded() {
        // An error page is not the web app's origin, so the cleanup waits for a page that loads.
        if (!shouldCleanLegacyWebCaches || isShowingLoadFailure) {
            return
        }

        // The flag is cleared before the script runs, so the cleanup runs only on the first
        // finished page without a load failure after a version change.
        shouldCleanLegacyWebCaches = false
        // The script returns at once while unregistering and deleting finish asynchronously. The
        // marker becomes 'done' even if either step fails, which lets checkRenderedPage report
        // ready.
        binding.webView.evaluateJavascript(
            """
            (function () {
              document.documentElement.dataset.androidCacheCleanup = 'running';
              var unregisterWorkers = ('serviceWorker' in navigator)
                ? navigator.serviceWorker.getRegistrations()
                    .then(function (items) {
                      return Promise.all(items.map(function (item) { return item.unregister(); }));
                    })
                : Promise.resolve();
              var clearCaches = ('caches' in window)
                ? caches.keys()
                    .then(function (keys) {
                      return Promise.all(keys.map(function (key) { return caches.delete(key); }));
                    })
                : Promise.resolve();
              Promise.all([unregisterWorkers, clearCaches])
                .catch(function () {})
                .then(function () {
                  document.documentElement.dataset.androidCacheCleanup = 'done';
                });
              return true;
            })();
            """.trimIndent(),
            null,
        )
    }

    private fun showLoadFailure() {
        // Once content is visible, later errors such as a subresource certificate error or a stale
        // timeout leave the page shown.
        if (hasShownWebContent) {
            return
        }
        isShowingLoadFailure = true
        binding.loadingMessage.text = getString(R.string.loading_retry)
        binding.retryButton.visibility = View.VISIBLE
    }

    private fun showLoadingOverlay() {
        isShowingLoadFailure = false
        // Cancelling the fade keeps an unfinished reveal from hiding the overlay after this reset.
        binding.loadingOverlay.animate().cancel()
        binding.loadingOverlay.alpha = 1f
        binding.loadingOverlay.visibility = View.VISIBLE
        binding.loadingMessage.text = getString(R.string.loading_message)
        binding.retryButton.visibility = View.GONE
    }

    private fun revealWebContent() {
        if (hasShownWebContent) {
            return
        }
        hasShownWebContent = true
        isShowingLoadFailure = false
        // The fade lasts 250 ms, and the overlay becomes GONE only at its end so that it stops
        // taking touches.
        binding.loadingOverlay.animate()
            .alpha(0f)
            .setDuration(250)
            .withEndAction { binding.loadingOverlay.visibility = View.GONE }
            .start()
    }

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back walks the WebView's history first and finishes the activity only when there
                // is none.
                if (binding.webView.canGoBack()) {
                    binding.webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    private fun enableImmersiveMode() {
        // Content draws behind the system bars and, from Android 9, into the short-edge display
        // cutout.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
        hideSystemBars()
    }

    private fun hideSystemBars() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // A swipe from the edge shows the bars briefly, and they then hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    }

    private fun prepareWebViewShellVersion(): Boolean {
        val preferences = getSharedPreferences(webViewStatePrefs, MODE_PRIVATE)
        // A missing or different stored value makes this store the current version and return
        // true, so the fresh load happens once per version.
        if (preferences.getString(webShellVersionKey, "") == webShellVersion) {
            return false
        }
        // The write is asynchronous, and this launch is driven by the return value, not by the
        // stored one.
        preferences.edit().putString(webShellVersionKey, webShellVersion).apply()
        return true
    }

    private fun clearWebRuntimeState() {
        binding.webView.apply {
            stopLoading()
            clearHistory()
            // Passing true also removes disk-cached files, not only the in-memory cache.
            clearCache(true)
            clearFormData()
        }
    }

    private fun buildLaunchUrl(): String {
        // The version rides in the query, so each shell version requests a distinct launch URL.
        return "$launchUrl?app_shell=android-$webShellVersion"
    }

}
