/*
 * The contract each tracking SDK wrapper fulfils. MainApplication pushes consent through
 * onConsentUpdated, while MainActivity and InstallReferrerReceiver forward links and referrers.
 * TrackingDispatcher calls the track methods only for services whose configKey is listed under the
 * event's key, and passes that service's own TrackingConfig. name, versionInfo and
 * openSourceNotices describe the service, as ServicesTest checks.
 */
package com.raltalor.purple.android.app.tracking

import android.content.Intent
import android.net.Uri
import com.raltalor.purple.android.app.consent.ConsentStatus
import com.raltalor.purple.android.app.tracking.action.ActionEvent
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.app.tracking.view.ViewEvent
import de.psdev.licensesdialog.model.Notice

/**
 * a tracking SDK as the app sees it: it receives consent changes, deep links, install referrers,
 * user attributes and the events that the tracking config routes to its [configKey]
 */
interface TrackingService {
    val configKey: String
    val name: String
    val vendorId: String
    val openSourceNotices: Collection<Notice>
    val versionInfo: String

    fun onConsentUpdated(consentStatus: ConsentStatus)
    fun handleDeepLink(uri: Uri?)
    fun handleInstallReferrer(intent: Intent?)
    fun setAttribute(key: String, name: String, value: String?)
    fun setAttribute(key: String, name: String, value: Boolean)
    fun trackView(viewEvent: ViewEvent, viewConfig: TrackingConfig)
    fun trackAction(trackingEvent: ActionEvent, trackingConfig: TrackingConfig)
    fun trackPurchase(purchaseEvent: PurchaseEvent, purchaseConfig: TrackingConfig)
}
