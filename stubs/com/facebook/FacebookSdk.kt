// Stand-in for the Facebook SDK, which is not served here: it keeps the flags that the app sets, logs
// each call with the values it received under the tag "Facebook" and sends nothing to a network.
// The one-letter names are the ones that the app calls.
package com.facebook

import android.util.Log

internal const val TAG = "Facebook"

object FacebookSdk {
    private val flags = HashMap<String, Boolean>()
    private val loggingBehaviors = HashSet<LoggingBehavior>()

    private fun setFlag(name: String, value: Boolean) {
        flags[name] = value
        Log.i(TAG, "$name=$value")
    }

    /** debug mode */
    fun L(enabled: Boolean) = setFlag("debug", enabled)

    /** adds a logging behavior */
    fun c(behavior: LoggingBehavior) {
        loggingBehaviors.add(behavior)
        Log.i(TAG, "loggingBehaviors=$loggingBehaviors")
    }

    fun J(enabled: Boolean) = setFlag("J", enabled)

    fun d() {
        Log.i(TAG, "d flags=$flags")
    }

    fun I(enabled: Boolean) = setFlag("I", enabled)

    fun K(enabled: Boolean) = setFlag("K", enabled)
}

enum class LoggingBehavior {
    DEVELOPER_ERRORS,
    APP_EVENTS,
    REQUESTS,
}
