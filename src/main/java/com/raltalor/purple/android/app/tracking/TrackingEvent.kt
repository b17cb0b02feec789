/*
 * The key and parameters that the dispatcher reads from an event.
 */
package com.raltalor.purple.android.app.tracking

interface TrackingEvent {
    val eventKey: String

    /** upper-cased keys, as the templates name them */
    val optionalParameters: Map<String, String>
}
