// Stand-in for the Adjust SDK, which is not served here: it logs each call with the values it
// received under the tag "Adjust" and sends nothing to a network.
package com.adjust.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

private const val TAG = "Adjust"

object Adjust {
    fun onCreate(config: AdjustConfig) {
        Log.i(TAG, "onCreate appToken=${config.appToken} environment=${config.environment} logLevel=${config.level}")
    }

    fun setEnabled(enabled: Boolean) {
        Log.i(TAG, "setEnabled $enabled")
    }

    fun trackEvent(event: AdjustEvent) {
        Log.i(TAG, "trackEvent token=${event.eventToken} revenue=${event.revenue} currency=${event.currency}")
    }

    fun appWillOpenUrl(url: Uri?, context: Context) {
        Log.i(TAG, "appWillOpenUrl $url")
    }

    fun onResume() {
        Log.i(TAG, "onResume")
    }

    fun onPause() {
        Log.i(TAG, "onPause")
    }
}

class AdjustConfig(context: Context, val appToken: String, val environment: String) {
    internal var level: LogLevel? = null

    fun setLogLevel(logLevel: LogLevel) {
        level = logLevel
    }

    fun setOnDeeplinkResponseListener(listener: OnDeeplinkResponseListener) {
        // the stand-in gets no attribution, so it has no deferred deep link to hand on
    }

    companion object {
        const val ENVIRONMENT_SANDBOX = "sandbox"
        const val ENVIRONMENT_PRODUCTION = "production"
    }
}

class AdjustEvent(val eventToken: String) {
    internal var revenue: Double? = null
    internal var currency: String? = null

    fun setRevenue(revenue: Double, currency: String) {
        this.revenue = revenue
        this.currency = currency
    }
}

/**
 * Only logs the referrer extra, while the real receiver passes it to the SDK for install
 * attribution.
 */
class AdjustReferrerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "referrer ${intent.getStringExtra("referrer")}")
    }
}

/**
 * Holds two levels, while the real enum has more, such as VERBOSE and ERROR.
 */
enum class LogLevel {
    DEBUG,
    WARN,
}

interface OnDeeplinkResponseListener {
    /** true lets the SDK open [deeplink] itself */
    fun launchReceivedDeeplink(deeplink: Uri): Boolean
}
