/*
 * Collects an event's optional parameters in insertion order. A repeated put overwrites the value
 * but keeps the key's first position.
 */
package com.raltalor.purple.android.tracking.event

import com.raltalor.purple.android.app.tracking.OptionalParamsTarget

/**
 * an event's key and the optional parameters put on it
 */
abstract class BaseTrackingEvent(val eventKey: String) : OptionalParamsTarget {
    /**
     * Returns the same map typed as read-only, so later puts show through.
     */
    val optionalParameters: Map<String, String> get() = parameters

    private val parameters = LinkedHashMap<String, String>()

    override fun put(key: String, value: String) {
        parameters[key] = value
    }

    override fun toString() = "${javaClass.simpleName}(eventKey=$eventKey, optionalParameters=$parameters)"
}
