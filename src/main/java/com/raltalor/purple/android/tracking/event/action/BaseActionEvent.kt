/*
 * Base for action events that carry only their key.
 */
package com.raltalor.purple.android.tracking.event.action

import com.raltalor.purple.android.tracking.event.BaseTrackingEvent

open class BaseActionEvent(eventKey: String) : BaseTrackingEvent(eventKey)
