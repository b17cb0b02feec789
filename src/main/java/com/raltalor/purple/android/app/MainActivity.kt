/*
 * Hosts the app's page in a WebView and shows the consent flow on top of it. onCreate registers
 * the Tracking bridge, then loads either the launching link or the configured content URL. It
 * collects the consent screen's events on a main-thread scope: UiReady adds the consent view above
 * the WebView, and UiFinished removes it again. Later links arrive through onNewIntent and take
 * the same path through handleIntent. onDestroy cancels the scope, which ends the collection.
 */
package com.raltalor.purple.android.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.raltalor.purple.android.app.consent.ConsentEvent
import com.raltalor.purple.android.app.purple.web.js.TrackingJsInterface
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * the app's page in a WebView, whose JavaScript tracks through "Tracking"; asks for consent over it
 */
class MainActivity : Activity() {

    private val scope = MainScope()
    private lateinit var layout: FrameLayout
    private lateinit var webView: WebView
    private var consentView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MainApplication
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // Registered before any loadUrl, so the page's script finds the Tracking object from its
        // first run.
        webView.addJavascriptInterface(TrackingJsInterface(webView, app.trackingDispatcher), "Tracking")
        layout = FrameLayout(this)
        layout.addView(webView)
        setContentView(layout)
        // The content URL loads only when the intent has no data or its scheme is not http or
        // https.
        if (!handleIntent(intent)) {
            webView.loadUrl(getString(R.string.content_url))
        }
        scope.launch {
            app.cmp.showConsentScreen().collect { event ->
                when (event) {
                    is ConsentEvent.UiReady -> {
                        consentView = event.view
                        layout.addView(event.view)
                    }
                    ConsentEvent.UiFinished -> layout.removeView(consentView)
                    is ConsentEvent.Error -> logger.warn(event.error) { "Consent screen failed" }
                    ConsentEvent.Done -> logger.debug { "Consent done" }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so that later getIntent calls return it rather than the intent
        // that started the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /**
     * hands the intent's data to every tracking service and loads it when it is an http(s) URL;
     * true when it was loaded
     */
    private fun handleIntent(intent: Intent): Boolean {
        val uri = intent.data ?: return false
        (application as MainApplication).trackingServices.forEach { it.handleDeepLink(uri) }
        if (!uri.isWebUrl()) {
            return false
        }
        webView.loadUrl(uri.toString())
        return true
    }

    companion object : AppLogging.Logging()
}
