/*
 * Purchase events add an optional price and currency code.
 */
package com.raltalor.purple.android.app.tracking.purchase

import com.raltalor.purple.android.app.tracking.TrackingEvent

interface PurchaseEvent : TrackingEvent {
    val price: Double?
    val currencyCode: String?
}
