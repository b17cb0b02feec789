/*
 * Builds the app's objects lazily, each on first use, and keeps tracking consent in step. onCreate
 * pushes each service's current status once, then reads all statuses again on every change the
 * consent platform emits. The application also acts as the services' ActionUrlHandler: it opens
 * http and https URLs in MainActivity and declines every other scheme, so the caller can handle
 * those itself.
 */
package com.raltalor.purple.android.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.raltalor.purple.android.app.config.AppConfig
import com.raltalor.purple.android.app.config.ReleaseMode
import com.raltalor.purple.android.app.tracking.TrackingService
import com.raltalor.purple.android.app.tracking.TrackingServiceContext
import com.raltalor.purple.android.app.tracking.adjust.AdjustTrackingService
import com.raltalor.purple.android.app.tracking.facebook.FacebookTrackingService
import com.raltalor.purple.android.app.tracking.firebaseanalytics.FirebaseAnalyticsTrackingService
import com.raltalor.purple.android.cmp.sourcepoint.SourcePointCMP
import com.raltalor.purple.android.tracking.TrackingDispatcher
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * creates the tracking services, the consent platform and the dispatcher, and keeps each service's
 * consent up to date; opens the URLs that the tracking SDKs hand to the app
 */
class MainApplication : Application(), ActionUrlHandler {

    /**
     * The debug_build boolean resource selects the mode: true gives DEBUG, false gives RELEASE.
     */
    val appConfig by lazy {
        AppConfig(if (resources.getBoolean(R.bool.debug_build)) ReleaseMode.DEBUG else ReleaseMode.RELEASE)
    }
    val trackingServiceContext by lazy { TrackingServiceContext(this, appConfig, this) }
    val adjustTrackingService by lazy { AdjustTrackingService(trackingServiceContext) }
    val facebookTrackingService by lazy { FacebookTrackingService(trackingServiceContext) }
    val firebaseAnalyticsTrackingService by lazy { FirebaseAnalyticsTrackingService(trackingServiceContext) }
    /**
     * This order is the order in which consent, links, referrers and events reach the services.
     */
    val trackingServices: List<TrackingService> by lazy {
        listOf(adjustTrackingService, facebookTrackingService, firebaseAnalyticsTrackingService)
    }
    val cmp by lazy { SourcePointCMP(this) }
    val trackingDispatcher by lazy { TrackingDispatcher(this, trackingServices) }

    override fun onCreate() {
        super.onCreate()
        // Pushes the stored status at start, so the services do not have to wait for a change
        // event to learn it.
        updateConsent()
        MainScope().launch {
            cmp.consentChanges().collect { updateConsent() }
        }
    }

    private fun updateConsent() {
        for (service in trackingServices) {
            // Each service is looked up by its own vendorId, so consent applies per vendor, as
            // ConsentTest checks for Facebook and Adjust.
            service.onConsentUpdated(cmp.getConsentStatus(service.vendorId))
        }
    }

    override fun handleActionUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        if (!uri.isWebUrl()) {
            return false
        }
        // FLAG_ACTIVITY_NEW_TASK is required because an application context starts the activity
        // outside any task.
        startActivity(Intent(Intent.ACTION_VIEW, uri, this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        return true
    }
}

/** an http or https URL, which the app opens in [MainActivity] */
internal fun Uri.isWebUrl() = scheme == "http" || scheme == "https"
