/*
 * Drives the Adjust SDK from the consent-based enable and disable calls of the base tracking
 * service. The first enable builds an Adjust configuration from the app token and release mode,
 * starts the SDK and registers activity callbacks. Later calls only switch the SDK on or off.
 * Action and purchase events are sent only while enabled, using an event token rendered from the
 * "token_android" config template and the event's optional parameters. Deep links that Adjust
 * delivers are offered to the action URL handler first.
 */
package com.raltalor.purple.android.app.tracking.adjust

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import androidx.annotation.VisibleForTesting

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustReferrerReceiver
import com.adjust.sdk.LogLevel
import com.adjust.sdk.OnDeeplinkResponseListener
import com.raltalor.purple.android.app.config.ReleaseMode
import com.raltalor.purple.android.app.tracking.BaseTrackingService
import com.raltalor.purple.android.app.tracking.TrackingConfig
import com.raltalor.purple.android.app.tracking.TrackingEvent
import com.raltalor.purple.android.app.tracking.TrackingServiceContext
import com.raltalor.purple.android.app.tracking.action.ActionEvent
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.app.tracking.view.ViewEvent

/**
 * [TrackingService] implementation which handles tracking in Adjust SDK
 */
open class AdjustTrackingService(trackingServiceContext: TrackingServiceContext) :
    BaseTrackingService(trackingServiceContext), OnDeeplinkResponseListener {

    /**
     * Set after the first enable even when the token is empty, so SDK setup is attempted at most
     * once per instance.
     */
    private var started = false

    private val lifecycleCallbacks = ActivityLifecycleListener()

    /**
     * Parsed on first access; an unreadable resource yields an empty list.
     */
    override val openSourceNotices: List<de.psdev.licensesdialog.model.Notice> by lazy {
        loadNoticesFromResource(trackingServiceContext.application.resources, R.raw.licenses_tracker_adjust)
    }

    private val cmpVendorId by lazy {
        trackingServiceContext.application.getString(R.string.cmp_vendor_id_adjust)
    }

    /**
     * A second call would register the lifecycle callbacks again; enable calls it only while
     * started is false.
     */
    @VisibleForTesting
    fun initialize(config: AdjustConfig) {
        Adjust.onCreate(config)
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    /**
     * Before the first enable the SDK was never set up, so there is nothing to switch off.
     */
    override fun disable() {
        if (started) {
            Adjust.setEnabled(false)
        }
    }

    fun trackAdjustEvent(adjustEvent: AdjustEvent) {
        // The base class sets isEnabled after enable returns and clears it on NOT_GRANTED, so
        // events are dropped without granted consent.
        if (!isEnabled) {
            return
        }
        Adjust.trackEvent(adjustEvent)
    }

    override fun enable() {
        if (!started) {
            val adjustToken = application.getString(R.string.tracking_adjust_app_token)
            if (!TextUtils.isEmpty(adjustToken)) {
                // Example: a RELEASE build uses the production environment with WARN logging, and
                // any other mode uses the sandbox with DEBUG logging.
                val isReleaseMode = trackingServiceContext.appConfig.releaseMode == ReleaseMode.RELEASE
                val environment = if (isReleaseMode) {
                    AdjustConfig.ENVIRONMENT_PRODUCTION
                } else {
                    AdjustConfig.ENVIRONMENT_SANDBOX
                }
                val adjustConfig = AdjustConfig(application, adjustToken, environment)
                adjustConfig.setLogLevel(if (isReleaseMode) LogLevel.WARN else LogLevel.DEBUG)
                // Registers this service so that launchReceivedDeeplink receives the deep links
                // Adjust resolves.
                adjustConfig.setOnDeeplinkResponseListener(this)
                initialize(adjustConfig)
            } else {
                logger.warn { "Invalid app token for Adjust" }
            }
            started = true
        }
        // Runs on every enable, which switches the SDK back on after an earlier disable.
        Adjust.setEnabled(true)
    }

    override fun setAttribute(key: String, name: String, value: String?) {
        // This is not supported.
    }

    override fun setAttribute(key: String, name: String, value: Boolean) {
        // This is not supported.
    }

    override fun handleDeepLink(uri: Uri?) {
        Adjust.appWillOpenUrl(uri, application)
    }

    override fun launchReceivedDeeplink(deeplink: Uri): Boolean {
        // Returns true, letting Adjust open the link itself, only when the action URL handler did
        // not handle it.
        return !trackingServiceContext.actionUrlHandler.handleActionUrl(deeplink.toString())
    }

    override val configKey get() = "adjust"

    override val name get() = "Tracking (Adjust)"

    override val vendorId: String get() = cmpVendorId

    override val versionInfo: String get() {
        return application.getString(R.string.tracking_adjust_version) +
                " (" +
                application.getString(R.string.tracking_adjust_scm_version) +
                ")"
    }

    override fun handleInstallReferrer(intent: Intent?) {
        if (intent != null) {
            AdjustReferrerReceiver().onReceive(application, intent)
        }
    }

    override fun trackView(viewEvent: ViewEvent, viewConfig: TrackingConfig) {
        // view tracking is not supported
    }

    override fun trackAction(trackingEvent: ActionEvent, trackingConfig: TrackingConfig) {
        // Example: a config value "act_{{LEVEL}}" with optional parameter LEVEL=3 resolves to
        // "act_3". A missing parameter renders as empty text, and a missing or blank config value
        // yields no event.
        val token = resolveEventToken(trackingConfig, trackingEvent)

        // An event is sent only if the config has a "token_android" value whose template
        // resolves to something non-empty.
        if (!token.isNullOrEmpty()) {
            trackAdjustEvent(AdjustEvent(token))
        }
    }

    override fun trackPurchase(purchaseEvent: PurchaseEvent, purchaseConfig: TrackingConfig) {
        val token = resolveEventToken(purchaseConfig, purchaseEvent)

        if (!token.isNullOrEmpty()) {
            val price = purchaseEvent.price
            val currencyCode = purchaseEvent.currencyCode
            // A purchase that lacks a price or a currency code is not sent at all, not even as a
            // plain event.
            if (price != null && !currencyCode.isNullOrEmpty()) {
                val event = AdjustEvent(token)
                event.setRevenue(price, currencyCode)
                trackAdjustEvent(event)
            }
        }
    }

    private fun resolveEventToken(trackingConfig: TrackingConfig, trackingEvent: TrackingEvent): String? {
        val eventToken = trackingConfig.values["token_android"]

        return applyTemplate(eventToken, trackingEvent.optionalParameters)
    }

    companion object : mu.KLogging()
}
