/*
 * Marks the events that are sent to the services' trackAction.
 */
package com.raltalor.purple.android.app.tracking.action

import com.raltalor.purple.android.app.tracking.TrackingEvent

interface ActionEvent : TrackingEvent
