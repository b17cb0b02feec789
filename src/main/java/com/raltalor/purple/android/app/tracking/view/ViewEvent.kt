/*
 * Marks the events that are sent to the services' trackView.
 */
package com.raltalor.purple.android.app.tracking.view

import com.raltalor.purple.android.app.tracking.TrackingEvent

interface ViewEvent : TrackingEvent
