// Stand-in for Firebase Analytics, which is not served here: it logs each call with the values it
// received under the tag "FirebaseAnalytics" and sends nothing to a network.
package com.google.firebase.analytics

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        Log.i(TAG, "setAnalyticsCollectionEnabled $enabled")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "setUserProperty $name=$value")
    }

    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "logEvent $name $params")
    }

    /**
     * screenClassOverride is ignored, while the real call reports it as the screen class instead
     * of the activity's name.
     */
    fun setCurrentScreen(activity: Activity, screenName: String?, screenClassOverride: String?) {
        Log.i(TAG, "setCurrentScreen $screenName ${activity.javaClass.simpleName}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context) = instance
    }
}
