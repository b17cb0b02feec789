/*
 * Runs the real consent flow under Robolectric and reads the SDK calls back from their log tags.
 * The tests cover a first start that shows the screen and enables every service on accept, and
 * privacy settings that reopen it and disable the services on reject. They also cover per-vendor
 * answers and partial grants, how each status maps to Firebase collection, and the error and
 * offline endings of the flow. Every test waits through waitFor, because the app's coroutines run
 * on the main looper.
 */
package com.raltalor.purple.android.app

import android.content.Context
import android.net.ConnectivityManager
import com.raltalor.purple.android.app.consent.ConsentEvent
import com.raltalor.purple.android.app.consent.ConsentInfo
import com.raltalor.purple.android.app.consent.ConsentStatus
import com.raltalor.purple.android.cmp.sourcepoint.SourcePointCMP
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConsentTest {

    @Test
    fun firstStartAsksForConsentAndAcceptingEnablesTracking() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The consent view arrives through a coroutine, so the button exists only after the looper
        // has run.
        waitFor { activity.button("Accept all") != null }
        // no consent yet: nothing is enabled, and events are dropped
        activity.trackingInterface().trackAction("share", """{"network":"mail"}""")
        assertTrue(logs("Adjust").isEmpty())
        assertTrue(logs("FirebaseAnalytics").isEmpty())

        activity.button("Accept all")!!.performClick()
        // Firebase is last in the service list, so its log line shows that consent has reached
        // every service.
        waitFor { "setAnalyticsCollectionEnabled true" in logs("FirebaseAnalytics") }
        assertNull(activity.button("Accept all"))
        assertTrue("onCreate appToken=placeholder0 environment=sandbox logLevel=DEBUG" in logs("Adjust"))
        assertTrue(logs("Facebook").containsAll(listOf("debug=true", "activateApp ${app.packageName}", "advertiserIDCollection=true", "autoLogAppEvents=true")))

        // the next start reads the stored consent back and asks no more
        assertEquals(ConsentStatus.GRANTED, SourcePointCMP(app).getConsentStatus(app.adjustTrackingService.vendorId))
        val events = collectEvents(SourcePointCMP(app).showConsentScreen())
        waitFor { events.isNotEmpty() }
        // Done with no UiReady before it means no screen was shown.
        assertEquals(listOf(ConsentEvent.Done), events)
    }

    @Test
    fun privacySettingsAskAgainAndRejectingDisablesTracking() {
        val activity = startWithConsent("Accept all").get()
        val events = collectEvents(app.cmp.showPrivacySettings())
        waitFor { events.isNotEmpty() }
        (events[0] as ConsentEvent.UiReady).view.find { it is android.widget.Button && it.text == "Reject all" }!!.performClick()
        waitFor { "setAnalyticsCollectionEnabled false" in logs("FirebaseAnalytics") }
        // UiFinished and then Done must follow, in that order.
        assertEquals(listOf(ConsentEvent.UiFinished, ConsentEvent.Done), events.drop(1))
        assertEquals("setEnabled false", logs("Adjust").last())
        assertTrue(logs("Facebook").containsAll(listOf("advertiserIDCollection=false", "autoLogAppEvents=false")))
        activity.trackingInterface().trackAction("share", "{}")
        // After a reject, actions reach no service, so Adjust logs no trackEvent.
        assertFalse(logs("Adjust").any { it.startsWith("trackEvent") })
    }

    @Test
    fun consentIsAnsweredPerVendorAndCanBeGranted() {
        val facebook = app.facebookTrackingService.vendorId
        // Before any start nothing is stored, so the status is UNKNOWN and there is no info.
        assertEquals(ConsentStatus.UNKNOWN, app.cmp.getConsentStatus(facebook))
        assertNull(app.cmp.getConsentInfo(facebook))

        startWithConsent("Reject all")
        assertEquals(ConsentStatus.NOT_GRANTED, app.cmp.getConsentStatus(facebook))
        assertEquals(ConsentInfo(facebook, false, mapOf("ads" to false, "measurement" to false)), app.cmp.getConsentInfo(facebook))

        // Granting only ads marks the vendor as granted while measurement stays false.
        grant(facebook, listOf("ads"))
        assertEquals(ConsentInfo(facebook, true, mapOf("ads" to true, "measurement" to false)), app.cmp.getConsentInfo(facebook))
        // the change reaches the service
        waitFor { "activateApp ${app.packageName}" in logs("Facebook") }
        // The grant leaves other vendors untouched.
        assertEquals(ConsentStatus.NOT_GRANTED, app.cmp.getConsentStatus(app.adjustTrackingService.vendorId))

        // An empty list grants all of the vendor's purposes; for Adjust that is only measurement.
        grant(app.adjustTrackingService.vendorId, emptyList())
        assertEquals(mapOf("measurement" to true), app.cmp.getConsentInfo(app.adjustTrackingService.vendorId)?.purposes)

        // An unknown vendor is rejected with IllegalArgumentException, which grant returns inside
        // the Result.
        assertTrue(grant("unknown-vendor", emptyList()).exceptionOrNull() is IllegalArgumentException)
    }

    @Test
    fun consentStatusDrivesTheServices() {
        val firebase = app.firebaseAnalyticsTrackingService
        // Repeated GRANTED logs once and UNKNOWN logs nothing, so only real switches reach
        // Firebase.
        firebase.onConsentUpdated(ConsentStatus.GRANTED)
        firebase.onConsentUpdated(ConsentStatus.GRANTED)
        firebase.onConsentUpdated(ConsentStatus.UNKNOWN)
        firebase.onConsentUpdated(ConsentStatus.NOT_GRANTED)
        firebase.onConsentUpdated(ConsentStatus.UNKNOWN)
        assertEquals(
            listOf("setAnalyticsCollectionEnabled true", "setAnalyticsCollectionEnabled false"),
            logs("FirebaseAnalytics"),
        )
    }

    @Test
    fun anUnknownPropertyIsAnErrorAndNoNetworkEndsTheFlow() {
        // appWithString replaces the property name, so the platform asks for a property that does
        // not exist and emits only Error.
        val wrongProperty = SourcePointCMP(appWithString(R.string.cmp_sourcepoint_property_name, "unknown.property"))
        val errors = collectEvents(wrongProperty.showConsentScreen())
        waitFor { errors.isNotEmpty() }
        assertTrue(errors.single() is ConsentEvent.Error)

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the flow ends at once with Done and shows no screen.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val events = collectEvents(app.cmp.showConsentScreen())
        waitFor { events.isNotEmpty() }
        assertEquals(listOf(ConsentEvent.Done), events)
    }

    /**
     * Runs the suspending grant on the main scope and returns its outcome, either success or the
     * thrown exception.
     */
    private fun grant(vendorId: String, purposeIds: List<String>): Result<Unit> {
        var result: Result<Unit>? = null
        // runCatching keeps the exception inside the coroutine so that the test can assert on it.
        MainScope().launch { result = runCatching { app.cmp.grantConsent(vendorId, purposeIds) } }
        waitFor { result != null }
        return result!!
    }
}
