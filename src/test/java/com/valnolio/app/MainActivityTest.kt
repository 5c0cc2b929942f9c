/*
 * Runs MainActivity under Robolectric by calling the WebView's client and chrome client callbacks
 * directly and moving the main looper's clock, then checking the overlay, message, retry button
 * and WebView state. The view getters look up views again from the current activity on each
 * access, so after a second launch() they refer to the new instance. Readiness is answered through
 * the last JavaScript callback the shadow kept. Order matters: startPage begins a load, finishPage
 * makes the activity evaluate its readiness check, and idle lets delayed tasks fall due.
 */
package com.valnolio.app

import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import com.valnolio.app.res.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Expected load target, also used as the URL of every faked callback and request.
     */
    private val launchUrl = "https://daily-listen.example/?app_shell=android-20260825-v1"
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val webView get() = activity.requireViewById<WebView>(R.id.webView)
    private val page get() = shadowOf(webView)
    private val overlay get() = activity.requireViewById<View>(R.id.loadingOverlay)
    private val message get() = activity.requireViewById<TextView>(R.id.loadingMessage).text.toString()
    private val retryButton get() = activity.requireViewById<View>(R.id.retryButton)

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Runs tasks posted to the main looper that fall due within ms of simulated time, which is how
     * delays and the timeout are reached.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun startPage() = page.webViewClient.onPageStarted(webView, launchUrl, null)
    private fun finishPage() = page.webViewClient.onPageFinished(webView, launchUrl)
    /**
     * Answers whatever evaluateJavascript call came last, so it needs a finishPage before it.
     */
    private fun answerReadiness(result: String) = page.lastEvaluatedJavascriptCallback.onReceiveValue(result)

    /**
     * Only isForMainFrame varies; the other fields are fixed for every request.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(launchUrl)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun mainFrameError() = page.webViewClient.onReceivedError(webView, request(mainFrame = true), null)

    private fun httpError(mainFrame: Boolean, status: Int) = page.webViewClient.onReceivedHttpError(
        webView, request(mainFrame), WebResourceResponse("text/html", "utf-8", status, "Error", emptyMap(), null),
    )

    private fun cleanupRuns() =
        (page as ScriptRecordingShadowWebView).scripts.count { it.contains("androidCacheCleanup = 'running'") }

    /**
     * Failure means both the retry text and a visible button, so a half-applied state fails either
     * way.
     */
    private fun assertFailureShown(shown: Boolean) {
        assertEquals(shown, message == activity.getString(R.string.loading_retry))
        assertEquals(if (shown) View.VISIBLE else View.GONE, retryButton.visibility)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    fun launchLoadsTheShellUrlBehindTheLoadingOverlay() {
        launch()
        assertEquals(launchUrl, page.lastLoadedUrl)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(activity.getString(R.string.loading_message), message)
        assertEquals(View.GONE, retryButton.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.requestedOrientation)
        assertEquals(
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
            activity.window.attributes.layoutInDisplayCutoutMode,
        )
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
    }

    @Test
    fun progressWritesThePercentUntilTheRetryMessageShows() {
        launch()
        startPage()
        page.webChromeClient.onProgressChanged(webView, 42)
        assertEquals(activity.getString(R.string.loading_progress, 42), message)

        mainFrameError()
        page.webChromeClient.onProgressChanged(webView, 80)
        assertFailureShown(true)
    }

    @Test
    fun readinessPollsUntilTrueForTheCurrentLoadOnly() {
        launch()
        startPage()
        finishPage()
        val first = page.lastEvaluatedJavascriptCallback
        answerReadiness("false")
        idle(250)
        // A "false" answer must lead to a fresh evaluation within 250 ms, hence a different
        // callback object.
        assertNotSame(first, page.lastEvaluatedJavascriptCallback)

        val stale = page.lastEvaluatedJavascriptCallback
        // A new load has begun, so the old callback's "false" must not start another poll.
        startPage()
        answerReadiness("false")
        idle(250)
        assertSame(stale, page.lastEvaluatedJavascriptCallback)

        finishPage()
        answerReadiness("true")
        // The overlay stays up right after "true" and must be gone within 300 ms.
        assertEquals(View.VISIBLE, overlay.visibility)
        idle(300)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun mainFrameFailuresAndTheTimeoutShowRetry() {
        launch()
        startPage()
        // A subresource network error and a subresource 500 leave the loading state untouched.
        page.webViewClient.onReceivedError(webView, request(mainFrame = false), null)
        httpError(mainFrame = false, status = 500)
        assertFailureShown(false)
        mainFrameError()
        assertFailureShown(true)

        startPage()
        // A main-frame 400 also counts as failure, not only 5xx.
        httpError(mainFrame = true, status = 400)
        assertFailureShown(true)

        startPage()
        val handler = SslErrorHandler()
        page.webViewClient.onReceivedSslError(webView, handler, null)
        assertFailureShown(true)
        // The handler must be cancelled, so the load does not go ahead past the certificate error.
        assertTrue(shadowOf(handler).wasCancelCalled())

        startPage()
        idle(10_000)
        // Restarting resets the timer: 16 s after the first start there is no failure, yet one
        // appears between 6 s and 15 s after the second.
        startPage()
        idle(6_000)
        assertFailureShown(false)
        idle(9_000)
        assertFailureShown(true)
    }

    @Test
    fun failuresAfterTheContentShowsChangeNothing() {
        launch()
        startPage()
        finishPage()
        // Once readiness is true, a later error, the timeout and progress must leave the message
        // and hidden overlay as they are.
        answerReadiness("true")
        mainFrameError()
        idle(15_000)
        page.webChromeClient.onProgressChanged(webView, 90)
        assertEquals(activity.getString(R.string.loading_message), message)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun retryClearsHistoryAndLoadsTheLaunchUrlAgain() {
        launch()
        startPage()
        mainFrameError()
        // Builds a back stack so that clearing history can be seen through canGoBack.
        page.pushEntryToHistory(launchUrl)
        page.pushEntryToHistory("https://daily-listen.example/failed")
        webView.loadUrl("about:blank")

        retryButton.performClick()
        assertFalse(webView.canGoBack())
        assertEquals(launchUrl, page.lastLoadedUrl)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(activity.getString(R.string.loading_message), message)
        assertEquals(View.GONE, retryButton.visibility)
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        launch()
        // With history, back goes back once and the activity stays; without it, back finishes the
        // activity.
        page.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertFalse(activity.isFinishing)

        page.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    @Config(shadows = [ScriptRecordingShadowWebView::class])
    fun newShellVersionLoadsFreshAndCleansCachesOnceOnly() {
        launch()
        assertTrue(page.wasClearCacheCalled() && page.didClearCacheIncludeDiskFiles())
        assertTrue(page.wasClearFormDataCalled())
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.settings.cacheMode)
        // A failed load finishes on an error page, outside the web app's origin: no cleanup there.
        startPage()
        mainFrameError()
        finishPage()
        assertEquals(0, cleanupRuns())
        startPage()
        finishPage()
        finishPage()
        assertEquals(1, cleanupRuns())

        // A second activity in the same test finds this shell version already handled: no
        // clearing, default cache mode, no cleanup.
        launch()
        // page now reads the new WebView's shadow, so these flags start fresh.
        assertFalse(page.wasClearCacheCalled() || page.wasClearFormDataCalled())
        assertEquals(WebSettings.LOAD_DEFAULT, webView.settings.cacheMode)
        finishPage()
        assertEquals(0, cleanupRuns())
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    fun largeScreenLocksLandscapeAndDestroyStopsPendingWork() {
        launch()
        // The sw600dp qualifier leads to sensor landscape, where the phone test expects sensor
        // portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        startPage()
        // Keeps the WebView so its shadow can be checked after the activity is destroyed.
        val view = webView
        controller.pause().stop().destroy()
        assertTrue(shadowOf(view).wasDestroyCalled())
        // The load started before destroy must not show a failure once its timeout would be due.
        idle(15_000)
        assertFailureShown(false)
    }
}

/** Keeps every script that the activity evaluates, where ShadowWebView keeps only the last one. */
@Implements(WebView::class)
class ScriptRecordingShadowWebView : ShadowWebView() {
    /**
     * In evaluation order, one entry per call.
     */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        // Calling super keeps lastEvaluatedJavascriptCallback working for answerReadiness.
        super.evaluateJavascript(script, callback)
    }
}
