/*
 * Checks what reaches the Adjust wrapper outside of consent: links from the launching intent,
 * links the SDK passes back to the app, and install referrers. It then checks how release mode and
 * the app token shape the Adjust setup, and the names, versions and licence notices that each
 * service reports.
 */
package com.raltalor.purple.android.app

import android.content.Intent
import android.net.Uri
import com.raltalor.purple.android.app.config.AppConfig
import com.raltalor.purple.android.app.config.ReleaseMode
import com.raltalor.purple.android.app.consent.ConsentStatus
import com.raltalor.purple.android.app.tracking.TrackingServiceContext
import com.raltalor.purple.android.app.tracking.adjust.AdjustTrackingService
import com.raltalor.purple.android.app.tracking.facebook.FacebookTrackingInitializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServicesTest {

    @Test
    fun linksAndReferrersReachAdjust() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/article/1"))
        // Building the activity with a link intent runs handleIntent from onCreate, which forwards
        // the URI to every service.
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        assertTrue("appWillOpenUrl https://example.com/article/1" in logs("Adjust"))

        // the app opens http(s) links itself, Adjust opens the others
        val adjust = app.adjustTrackingService
        assertFalse(adjust.launchReceivedDeeplink(Uri.parse("https://example.com/offer")))
        // The started activity shows that the app, not the SDK, opened the web URL.
        assertEquals(Uri.parse("https://example.com/offer"), shadowOf(app).nextStartedActivity.data)
        assertTrue(adjust.launchReceivedDeeplink(Uri.parse("market://details?id=x")))

        // The receiver is called directly with the store's broadcast action and reaches Adjust
        // through the application's service list.
        InstallReferrerReceiver().onReceive(app, Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"))
        assertTrue("referrer utm_source=test" in logs("Adjust"))
    }

    @Test
    fun adjustSetupFollowsReleaseModeAndToken() {
        // A separate instance in RELEASE mode sets Adjust up for production with WARN logging.
        AdjustTrackingService(TrackingServiceContext(app, AppConfig(ReleaseMode.RELEASE), app))
            .onConsentUpdated(ConsentStatus.GRANTED)
        assertTrue("onCreate appToken=placeholder0 environment=production logLevel=WARN" in logs("Adjust"))

        // Only one onCreate is logged in total, the RELEASE one above, yet the instance without a
        // token still logs setEnabled true.
        val noToken = appWithString(R.string.tracking_adjust_app_token, "")
        AdjustTrackingService(TrackingServiceContext(noToken, app.appConfig, app)).onConsentUpdated(ConsentStatus.GRANTED)
        assertEquals(1, logs("Adjust").count { it.startsWith("onCreate") })
        assertEquals("setEnabled true", logs("Adjust").last())
    }

    @Test
    fun servicesNameTheirVersionsAndNotices() {
        // The names follow the list order in MainApplication.
        assertEquals(
            listOf("Tracking (Adjust)", "Tracking (Facebook)", "Tracking (Firebase Analytics)"),
            app.trackingServices.map { it.name },
        )
        // Every service reports the same version text.
        assertTrue(app.trackingServices.all { it.versionInfo == "1.0-stand-in (stubs)" })
        val adjust = app.adjustTrackingService.openSourceNotices.single()
        assertEquals("Adjust Android SDK" to "MIT License", adjust.name to adjust.license.name)
        val facebook = app.facebookTrackingService.openSourceNotices.single()
        // Facebook's notice carries the FacebookTrackingInitializer licence, and Firebase lists no
        // notices.
        assertTrue(facebook.license is FacebookTrackingInitializer)
        assertTrue(app.firebaseAnalyticsTrackingService.openSourceNotices.isEmpty())
    }
}
