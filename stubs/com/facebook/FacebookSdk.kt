// Stand-in for the Facebook SDK, which is not served whole here: it keeps the flags that the app sets, logs
// each call with the values it received under the tag "Facebook" and sends nothing to a network.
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

    fun setIsDebugEnabled(enabled: Boolean) = setFlag("debug", enabled)

    fun addLoggingBehavior(behavior: LoggingBehavior) {
        loggingBehaviors.add(behavior)
        Log.i(TAG, "loggingBehaviors=$loggingBehaviors")
    }

    fun setAutoInitEnabled(enabled: Boolean) = setFlag("autoInit", enabled)

    /**
     * Only logs the stored flags, which nothing else reads, while the real call starts the SDK.
     */
    fun fullyInitialize() {
        Log.i(TAG, "fullyInitialize flags=$flags")
    }

    fun setAdvertiserIDCollectionEnabled(enabled: Boolean) = setFlag("advertiserIDCollection", enabled)

    fun setAutoLogAppEventsEnabled(enabled: Boolean) = setFlag("autoLogAppEvents", enabled)
}

enum class LoggingBehavior {
    DEVELOPER_ERRORS,
    APP_EVENTS,
    REQUESTS,
}
