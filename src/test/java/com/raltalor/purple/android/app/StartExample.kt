/*
 * Runs one full session so its log can be read on the console. It accepts consent, pauses and
 * resumes so that Adjust sees a session, then sends a view, an action and a purchase through the
 * page's Tracking bridge. It asserts nothing beyond waiting for consent.
 */
package com.raltalor.purple.android.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, under Robolectric (not part of the default test run): MainActivity asks for consent, the
 * user accepts, and the page tracks a view, an action and a purchase. The app's log lines, those of the
 * SDK stand-ins included, go to the console. Run it with `mvn -B test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val activity = startWithConsent("Accept all").pause().resume().get()
        waitFor { "setAnalyticsCollectionEnabled true" in logs("FirebaseAnalytics") }
        val tracking = activity.trackingInterface()
        tracking.trackView("article_view", """{"title":"Welcome"}""")
        tracking.trackAction("share", """{"network":"mail","title":"Welcome"}""")
        tracking.trackPurchase("subscription", "monthly", 4.99, "EUR", "t-1", """{"product":"monthly"}""")
    }
}
