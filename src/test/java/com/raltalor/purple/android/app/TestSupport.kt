/*
 * Shared Robolectric helpers. Most of them run the main looper, where the app's coroutines and
 * consent UI live, or find views by walking the window's view tree. startWithConsent performs a
 * complete first start. appWithString builds an application that differs from the real one in a
 * single string resource.
 */
package com.raltalor.purple.android.app

import android.app.Activity
import android.app.Application
import android.content.res.Resources
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import com.raltalor.purple.android.app.consent.ConsentEvent
import com.raltalor.purple.android.app.purple.web.js.TrackingJsInterface
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * The Robolectric application, typed as MainApplication so tests can reach its services.
 */
val app get() = RuntimeEnvironment.getApplication() as MainApplication

/** the messages that a stand-in SDK logged under its tag */
fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/** runs the main looper until [done], as the app's coroutines need */
fun waitFor(done: () -> Boolean) {
    // Up to 500 rounds with a 10 ms sleep each, about five seconds, before the test fails.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("timed out")
}

/**
 * Depth-first search with children in index order; the view itself is checked first, so the first
 * match in that order wins.
 */
fun View.find(match: (View) -> Boolean): View? = when {
    match(this) -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(match) }
    else -> null
}

fun Activity.button(text: String) = window.decorView.find { it is Button && it.text == text }

fun Activity.trackingInterface() =
    shadowOf(window.decorView.find { it is WebView } as WebView).getJavascriptInterface("Tracking") as TrackingJsInterface

/** a first start: MainActivity, its consent screen answered with [choice] */
fun startWithConsent(choice: String): ActivityController<MainActivity> {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    waitFor { activity.button(choice) != null }
    activity.button(choice)!!.performClick()
    // The button vanishes once UiFinished has removed the consent view.
    waitFor { activity.button(choice) == null }
    return controller
}

fun collectEvents(flow: Flow<ConsentEvent>): List<ConsentEvent> {
    val events = mutableListOf<ConsentEvent>()
    // The list fills as the flow emits, so callers must run the looper through waitFor before
    // reading it.
    MainScope().launch { flow.collect { events += it } }
    return events
}

/** the app, but with one string resource of another value */
fun appWithString(id: Int, value: String): Application = object : Application() {
    init {
        // Delegates everything to the real app, so only getResources differs.
        attachBaseContext(app)
    }

    @Suppress("DEPRECATION")
    override fun getResources(): Resources =
        object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            // Only getString(int) is overridden; other lookups of that id still return the real
            // value.
            override fun getString(resId: Int) = if (resId == id) value else super.getString(resId)
        }
}
