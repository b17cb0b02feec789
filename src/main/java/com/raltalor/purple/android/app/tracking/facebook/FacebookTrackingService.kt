/*
 * Forwards app actions and purchases to the Facebook SDK's app-event logger and ignores views and
 * attributes. enable() runs the SDK setup once, guarded by the initialized flag: debug logging,
 * app activation, a deferred deep-link lookup and full initialization. On every call it then
 * switches on advertiser-ID collection and automatic event logging, and disable() only switches
 * those two off again. Both tracking methods return early unless isEnabled is set, and they send a
 * string Bundle built from the config's parameters.
 */
package com.raltalor.purple.android.app.tracking.facebook

import android.os.Bundle
import android.text.TextUtils
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.facebook.applinks.AppLinkData
import com.raltalor.purple.android.app.tracking.BaseTrackingService
import com.raltalor.purple.android.app.tracking.TrackingConfig
import com.raltalor.purple.android.app.tracking.TrackingEvent
import com.raltalor.purple.android.app.tracking.TrackingServiceContext
import com.raltalor.purple.android.app.tracking.action.ActionEvent
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.app.tracking.view.ViewEvent
import java.math.BigDecimal
import java.util.Currency
import java.util.regex.Pattern
import mu.KLogging

class FacebookTrackingService(trackingServiceContext: TrackingServiceContext) :
    BaseTrackingService(trackingServiceContext) {

    /**
     * Set after the first enable() and never reset by disable(), so a later enable() skips the SDK
     * setup and deep-link fetch.
     */
    private var initialized = false

    /**
     * Created on first use and then reused for every logged action and purchase.
     */
    private val appEventsLogger by lazy {
        AppEventsLogger.newLogger(application)
    }

    /**
     * Read from the raw resource the first time openSourceNotices is asked for, then cached.
     */
    private val facebookNotices by lazy {
        loadNoticesFromResource(
            application.resources,
            R.raw.licenses_tracker_facebook
        )
    }

    override val vendorId: String by lazy {
        application.getString(R.string.cmp_vendor_id_facebook)
    }

    override val configKey: String
        get() = CONFIG_KEY

    override val name: String
        get() = "Tracking (Facebook)"

    override val openSourceNotices: Collection<de.psdev.licensesdialog.model.Notice>
        get() = facebookNotices

    override val versionInfo: String
        get() = application.getString(R.string.tracking_facebook_version) +
            " (" + application.getString(R.string.tracking_facebook_scm_version) + ")"

    override fun enable() {
        if (!initialized) {
            if (application.resources.getBoolean(R.bool.debug_build)) {
                FacebookSdk.setIsDebugEnabled(true)
                FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS)
                FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
                FacebookSdk.addLoggingBehavior(LoggingBehavior.REQUESTS)
            }
            AppEventsLogger.activateApp(application)
            // The callback gets null when there is no deferred link; otherwise the target URI goes
            // to actionUrlHandler, whose boolean result only picks the log level.
            AppLinkData.fetchDeferredAppLinkData(application) { appLinkData ->
                if (appLinkData != null) {
                    val targetUri = appLinkData.targetUri
                    if (trackingServiceContext.actionUrlHandler.handleActionUrl(targetUri.toString())) {
                        logger.info { "Handled deferred deep link: $targetUri" }
                    } else {
                        logger.warn { "Did not handle deferred deep link: $targetUri" }
                    }
                }
            }
            FacebookSdk.setAutoInitEnabled(true)
            FacebookSdk.fullyInitialize()
            initialized = true
        }
        // These two switches run on every enable(), including repeated ones, so they undo a
        // previous disable().
        FacebookSdk.setAdvertiserIDCollectionEnabled(true)
        FacebookSdk.setAutoLogAppEventsEnabled(true)
    }

    override fun disable() {
        FacebookSdk.setAdvertiserIDCollectionEnabled(false)
        FacebookSdk.setAutoLogAppEventsEnabled(false)
    }

    override fun trackAction(trackingEvent: ActionEvent, trackingConfig: TrackingConfig) {
        if (!isEnabled) return

        // A non-String value under this key makes the cast throw ClassCastException; a missing key
        // gives null.
        val actionTemplate = trackingConfig.properties[ACTION_KEY_NAME] as String?
        val action = applyTemplate(actionTemplate, trackingEvent.optionalParameters)

        // A null or empty action logs nothing.
        if (!TextUtils.isEmpty(action)) {
            // Disallowed characters are removed first, then the name is cut to 40 and trimmed. For
            // example, "Buy Now! (v2)" becomes "Buy Now v2".
            val eventName = EVENT_NAME_INVALID_CHARS
                .matcher(action.orEmpty())
                .replaceAll("")
                .truncate(MAX_EVENT_NAME_LENGTH)
                .trim { it <= ' ' }
            val bundle = buildBundle(trackingConfig, trackingEvent)
            appEventsLogger.logEvent(eventName, bundle)
        }
    }

    override fun trackPurchase(purchaseEvent: PurchaseEvent, purchaseConfig: TrackingConfig) {
        if (!isEnabled) return
        // purchaseEvent.price!! throws when the price is null, and Currency.getInstance throws
        // IllegalArgumentException for a code it does not know.
        val bundle = buildBundle(purchaseConfig, purchaseEvent)
        appEventsLogger.logPurchase(
            BigDecimal.valueOf(purchaseEvent.price!!),
            Currency.getInstance(purchaseEvent.currencyCode),
            bundle
        )
    }

    override fun setAttribute(key: String, name: String, value: String?) {
        // Attributes are not sent to Facebook
    }

    override fun setAttribute(key: String, name: String, value: Boolean) {
        // Attributes are not sent to Facebook
    }

    /**
     * Each key is cut to 40 characters and trimmed, and each templated value is cut to 100, with
     * null becoming "". Keys that match in their first 40 characters land on the same Bundle
     * entry, and the later one wins.
     */
    private fun buildBundle(trackingConfig: TrackingConfig, trackingEvent: TrackingEvent): Bundle {
        val parameters = trackingConfig.parameters
        val bundle = Bundle(parameters.size)
        for (entry in parameters.entries) {
            val key = entry.key.orEmpty()
                .truncate(MAX_PARAM_KEY_LENGTH)
                .trim { it <= ' ' }
            val value = applyTemplate(entry.value, trackingEvent.optionalParameters)
            val param = value.orEmpty().truncate(MAX_PARAM_VALUE_LENGTH)
            bundle.putString(key, param)
        }
        return bundle
    }

    /**
     * Returns "" for empty input and otherwise the first maxLength characters, so
     * "abcdef".truncate(3) is "abc" and shorter strings come back unchanged.
     */
    private fun String.truncate(maxLength: Int): String {
        if (TextUtils.isEmpty(this)) return ""
        return substring(0, length.coerceAtMost(maxLength))
    }

    override fun trackView(viewEvent: ViewEvent, viewConfig: TrackingConfig) {
        // Views are not sent to Facebook
    }

    companion object : KLogging() {

        private const val CONFIG_KEY = "facebook"

        private const val ACTION_KEY_NAME = "action"
        private const val MAX_EVENT_NAME_LENGTH = 40
        private const val MAX_PARAM_KEY_LENGTH = 40
        private const val MAX_PARAM_VALUE_LENGTH = 100

        /**
         * Matches anything except ASCII letters, digits, space, underscore and hyphen.
         */
        private val EVENT_NAME_INVALID_CHARS = Pattern.compile("[^A-Za-z0-9 _\\-]")

        /**
         * Runs once, when the companion object is first loaded, and registers with LicenseResolver
         * before any notices are shown.
         */
        init {
            de.psdev.licensesdialog.LicenseResolver.registerLicense(FacebookTrackingInitializer())
        }
    }
}
