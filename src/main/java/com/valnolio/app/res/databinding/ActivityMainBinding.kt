/*
 * Inflates layout/activity_main without a parent and looks up the web view, loading overlay,
 * message text and retry button once, at construction, so a missing or mistyped id throws right
 * away rather than at first use.
 */
package com.valnolio.app.res.databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import com.valnolio.app.res.R

/**
 * Written by hand in place of the class that view binding would generate for layout/activity_main.
 */
class ActivityMainBinding private constructor(val root: View) {
    val webView: WebView = ViewCompat.requireViewById(root, R.id.webView)
    val loadingOverlay: View = ViewCompat.requireViewById(root, R.id.loadingOverlay)
    val loadingMessage: TextView = ViewCompat.requireViewById(root, R.id.loadingMessage)
    val retryButton: Button = ViewCompat.requireViewById(root, R.id.retryButton)

    companion object {
        // With a null parent and attachToRoot false, root is attached nowhere; the caller has to
        // set it as content itself.
        fun inflate(inflater: LayoutInflater): ActivityMainBinding =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false))
    }
}
