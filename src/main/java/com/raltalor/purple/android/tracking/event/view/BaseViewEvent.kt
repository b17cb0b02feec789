/*
 * Base for view events that carry only their key.
 */
package com.raltalor.purple.android.tracking.event.view

import com.raltalor.purple.android.tracking.event.BaseTrackingEvent

open class BaseViewEvent(eventKey: String) : BaseTrackingEvent(eventKey)
