/*
 * Sends actions, screen views and user properties to Firebase Analytics and ignores purchases.
 * enable() turns collection on and registers this service for activity lifecycle callbacks.
 * disable() turns collection off, unregisters and forgets the tracked activity. The callbacks keep
 * currentActivity pointing at the most recently resumed activity, which trackView needs so it can
 * set the current screen on that activity's UI thread. Every name and value sent is passed through
 * sanitize() and truncate() using the limits in the companion object, and every public tracking
 * method returns early unless isEnabled is set.
 */
package com.raltalor.purple.android.app.tracking.firebaseanalytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.annotation.Keep
import com.google.firebase.analytics.FirebaseAnalytics
import com.raltalor.purple.android.app.tracking.BaseTrackingService
import com.raltalor.purple.android.app.tracking.TrackingConfig
import com.raltalor.purple.android.app.tracking.TrackingServiceContext
import com.raltalor.purple.android.app.tracking.action.ActionEvent
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.app.tracking.view.ViewEvent
import mu.KLogging

@Keep
class FirebaseAnalyticsTrackingService(trackingServiceContext: TrackingServiceContext) :
    BaseTrackingService(trackingServiceContext), Application.ActivityLifecycleCallbacks {

    private val firebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(trackingServiceContext.application)
    }

    /**
     * Set on resume and cleared when that same activity is destroyed or on disable(); while it is
     * null, trackView drops views.
     */
    private var currentActivity: Activity? = null

    override val vendorId: String by lazy {
        application.getString(R.string.cmp_vendor_id_google_firebase)
    }

    override val name: String
        get() = TRACKING_SERVICE_NAME

    override val configKey: String
        get() = TRACKING_SERVICE_KEY

    override val openSourceNotices: Collection<de.psdev.licensesdialog.model.Notice>
        get() = emptyList()

    override val versionInfo: String
        get() = application.getString(R.string.tracking_firebase_analytics_version) +
            " (" +
            application.getString(R.string.tracking_firebase_analytics_scm_version) +
            ")"

    override fun enable() {
        firebaseAnalytics.setAnalyticsCollectionEnabled(true)
        trackingServiceContext.application.registerActivityLifecycleCallbacks(this)
    }

    override fun disable() {
        firebaseAnalytics.setAnalyticsCollectionEnabled(false)
        trackingServiceContext.application.unregisterActivityLifecycleCallbacks(this)
        currentActivity = null
    }

    /**
     * The name is sanitized and cut to 24 characters, and the value is cut to 36. A null value is
     * passed on as null.
     */
    override fun setAttribute(key: String, name: String, value: String?) {
        if (!isEnabled) {
            return
        }

        firebaseAnalytics.setUserProperty(
            name
                .sanitize()
                .truncate(MAX_USER_PROPERTY_KEY_LENGTH),
            value
                ?.truncate(MAX_USER_PROPERTY_VALUE_LENGTH)
        )
    }

    /**
     * This overload and the Float and Long ones are not overrides, so they are reached only
     * through a reference typed as this class. The Int is turned into text with toString(), for
     * example 42 becomes "42", before being cut to 36.
     */
    fun setAttribute(key: String, name: String, value: Int) {
        if (!isEnabled) {
            return
        }

        firebaseAnalytics.setUserProperty(
            name
                .sanitize()
                .truncate(MAX_USER_PROPERTY_KEY_LENGTH),
            value
                .toString()
                .truncate(MAX_USER_PROPERTY_VALUE_LENGTH)
        )
    }

    /**
     * For example, 3.5f becomes "3.5" before truncation.
     */
    fun setAttribute(key: String, name: String, value: Float) {
        if (!isEnabled) {
            return
        }

        firebaseAnalytics.setUserProperty(
            name
                .sanitize()
                .truncate(MAX_USER_PROPERTY_KEY_LENGTH),
            value
                .toString()
                .truncate(MAX_USER_PROPERTY_VALUE_LENGTH)
        )
    }

    fun setAttribute(key: String, name: String, value: Long) {
        if (!isEnabled) {
            return
        }

        firebaseAnalytics.setUserProperty(
            name
                .sanitize()
                .truncate(MAX_USER_PROPERTY_KEY_LENGTH),
            value
                .toString()
                .truncate(MAX_USER_PROPERTY_VALUE_LENGTH)
        )
    }

    /**
     * The Boolean is sent as "true" or "false", which fits well within the 36-character limit.
     */
    override fun setAttribute(key: String, name: String, value: Boolean) {
        if (!isEnabled) {
            return
        }

        firebaseAnalytics.setUserProperty(
            name
                .sanitize()
                .truncate(MAX_USER_PROPERTY_KEY_LENGTH),
            value
                .toString()
                .truncate(MAX_USER_PROPERTY_VALUE_LENGTH)
        )
    }

    override fun trackAction(trackingEvent: ActionEvent, trackingConfig: TrackingConfig) {
        if (!isEnabled) {
            return
        }

        logger.trace { "trackAction(trackingEvent=$trackingEvent, trackingConfig=$trackingConfig)" }
        // A non-String value under "action" makes the cast throw ClassCastException.
        val actionTemplate = trackingConfig.properties["action"] as String?
        val action = applyTemplate(actionTemplate, trackingEvent.optionalParameters)

        // A null, empty or whitespace-only action sends no event at all, even when parameters are
        // configured.
        if (action.isNullOrBlank()) {
            return
        }

        val params = Bundle()

        // Keys are sanitized and cut to 40 characters, and templated values are cut to 100.
        for ((key, value) in trackingConfig.parameters) {
            val parameterValue = applyTemplate(value, trackingEvent.optionalParameters)
                .truncate(MAX_EVENT_PARAM_VALUE_LENGTH)
            params.putString(
                key
                    .sanitize()
                    .truncate(MAX_EVENT_PARAM_KEY_LENGTH),
                parameterValue
            )
        }
        // The event name goes through the same sanitize step as the keys and is cut to 40
        // characters.
        val eventName =
            action
                .sanitize()
                .truncate(MAX_EVENT_NAME_LENGTH)
        firebaseAnalytics.logEvent(
            eventName,
            params
        )
    }

    override fun trackView(viewEvent: ViewEvent, viewConfig: TrackingConfig) {
        if (!isEnabled) {
            return
        }
        logger.trace { "trackView(viewEvent=$viewEvent, viewConfig=$viewConfig)" }
        val activity = currentActivity ?: return
        // The screen-name template comes from the "name" property; a missing or blank template
        // skips the view.
        val screenNameTemplate = viewConfig.properties["name"] as String?
        if (screenNameTemplate == null || screenNameTemplate.isBlank()) {
            return
        }
        val screenName = applyTemplate(screenNameTemplate, viewEvent.optionalParameters) ?: ""
        // setCurrentScreen is posted to the activity's UI thread, and the name is cut to 36
        // characters there.
        activity.runOnUiThread {
            firebaseAnalytics.setCurrentScreen(activity, screenName.truncate(MAX_SCREEN_NAME_LENGTH), null)
            logger.trace { "Set current screen '$screenName' (viewEvent=$viewEvent, viewConfig=$viewConfig)" }
        }
    }

    override fun trackPurchase(purchaseEvent: PurchaseEvent, purchaseConfig: TrackingConfig) {
        // Purchases are not sent to Firebase Analytics
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // nothing to do
    }

    override fun onActivityStarted(activity: Activity) {
        // nothing to do
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {
        // nothing to do
    }

    override fun onActivityStopped(activity: Activity) {
        // nothing to do
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // nothing to do
    }

    override fun onActivityDestroyed(activity: Activity) {
        // The identity check keeps the destruction of an older activity from clearing a newer
        // resumed one.
        if (currentActivity == activity) {
            currentActivity = null
        }
    }

    companion object : KLogging() {

        /**
         * Event names and parameter keys are limited to 40 characters and parameter values to 100.
         * User-property keys are limited to 24 and their values to 36, and screen names to 36.
         */
        const val MAX_EVENT_NAME_LENGTH = 40
        const val MAX_EVENT_PARAM_KEY_LENGTH = 40
        const val MAX_EVENT_PARAM_VALUE_LENGTH = 100
        const val MAX_USER_PROPERTY_KEY_LENGTH = 24
        const val MAX_USER_PROPERTY_VALUE_LENGTH = 36
        const val MAX_SCREEN_NAME_LENGTH = 36

        private const val TRACKING_SERVICE_KEY = "firebase_analytics"
        private const val TRACKING_SERVICE_NAME = "Tracking (Firebase Analytics)"
    }
}
