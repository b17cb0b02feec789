/*
 * Tests the JavaScript bridge end to end after consent is granted, and checks the calls each SDK
 * logs. It covers each event kind reaching its configured services, malformed optional parameters,
 * routing limited to configured services, and the sanitizing and truncating of Firebase user
 * properties.
 */
package com.raltalor.purple.android.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingTest {

    private lateinit var tracking: com.raltalor.purple.android.app.purple.web.js.TrackingJsInterface

    @Before
    fun grantConsent() {
        // Every test starts with all services enabled through the real consent screen.
        val activity = startWithConsent("Accept all")
        waitFor { "setAnalyticsCollectionEnabled true" in logs("FirebaseAnalytics") }
        // the services see the activity resume again after they were enabled
        tracking = activity.pause().resume().get().trackingInterface()
    }

    @Test
    fun jsBridgeSendsEachKindOfEventToTheConfiguredServices() {
        tracking.trackAction("share", """{"network":"mail","title":"Read: Issue #3! of the weekly purple digest"}""")
        // The Adjust token ends with the network parameter; compare share_ below, where the
        // parameters cannot be parsed.
        assertTrue("trackEvent token=share_mail revenue=null currency=null" in logs("Adjust"))
        // cleaned, cut to 40 at a space and trimmed
        assertTrue(logs("Facebook").contains("logEvent Share Read Issue 3 of the weekly purple Bundle[{network=mail}]"))
        // Firebase keeps the full title as a parameter, while the event name takes the network
        // suffix.
        assertTrue(logs("FirebaseAnalytics").any {
            it.startsWith("logEvent share_mail") && "item_title=Read: Issue #3! of the weekly purple digest" in it
        })

        assertTrue(logs("Adjust").containsAll(listOf("onPause", "onResume")))
        tracking.trackView("article_view", """{"title":"Hello"}""")
        // A view becomes a Firebase screen named from its title, together with the activity's
        // class.
        assertTrue("setCurrentScreen Article Hello MainActivity" in logs("FirebaseAnalytics"))

        tracking.trackPurchase("subscription", "monthly", 4.99, "EUR", "t-1", """{"product":"monthly"}""")
        // Purchases carry price and currency to Adjust and Facebook alike.
        assertTrue("trackEvent token=sub4x9 revenue=4.99 currency=EUR" in logs("Adjust"))
        assertTrue("logPurchase 4.99 EUR Bundle[{product=monthly}]" in logs("Facebook"))
    }

    @Test
    fun badOptionalParamsStillSendTheEvent() {
        // Invalid JSON does not drop the event; the event is sent without optional parameters, so
        // the token lacks its suffix.
        tracking.trackAction("share", "{not json")
        assertTrue("trackEvent token=share_ revenue=null currency=null" in logs("Adjust"))
    }

    @Test
    fun onlyServicesConfiguredForTheKeyGetTheEvent() {
        // Facebook would log any purchase it is given: "donation" is configured for Adjust alone
        tracking.trackPurchase("donation", "gift", 2.0, "EUR", "t-2", "{}")
        // An unconfigured key reaches no service, so Adjust's last line is still the donation
        // purchase.
        tracking.trackAction("unconfigured", "{}")
        assertEquals("trackEvent token=don7q2 revenue=2.0 currency=EUR", logs("Adjust").last())
        assertFalse(logs("Facebook").any { it.startsWith("logPurchase") })
        assertFalse(logs("FirebaseAnalytics").any { it.startsWith("logEvent") })
    }

    @Test
    fun firebaseUserAttributesAreSanitizedAndTruncated() {
        val firebase = app.firebaseAnalyticsTrackingService
        // The name is sanitized and cut to 24 characters, giving favourite_colour_of_the_; the
        // value is cut to 36 characters.
        firebase.setAttribute("k", "favourite colour of the user", "a value that is longer than thirty-six characters")
        // Numbers and booleans are logged in their plain string form, and null passes through as
        // null.
        firebase.setAttribute("k", "count", 3)
        firebase.setAttribute("k", "ratio", 1.5f)
        firebase.setAttribute("k", "since", 1700000000000L)
        firebase.setAttribute("k", "subscriber", true)
        firebase.setAttribute("k", "colour", null)
        assertEquals(
            listOf(
                "setUserProperty favourite_colour_of_the_=a value that is longer than thirty-s",
                "setUserProperty count=3",
                "setUserProperty ratio=1.5",
                "setUserProperty since=1700000000000",
                "setUserProperty subscriber=true",
                "setUserProperty colour=null",
            ),
            logs("FirebaseAnalytics").filter { it.startsWith("setUserProperty") },
        )
    }
}
