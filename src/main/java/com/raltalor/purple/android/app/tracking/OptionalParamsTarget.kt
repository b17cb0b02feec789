/*
 * Receives an event's optional parameters one key/value pair at a time.
 */
package com.raltalor.purple.android.app.tracking

interface OptionalParamsTarget {
    fun put(key: String, value: String)
}
