/*
 * Base for purchase events; it adds product, transaction, price and currency to the key.
 */
package com.raltalor.purple.android.tracking.event.purchase

import com.raltalor.purple.android.tracking.event.BaseTrackingEvent

open class BasePurchaseEvent(
    eventKey: String,
    val productId: String,
    val transactionId: String,
    val price: Double,
    val currencyCode: String,
) : BaseTrackingEvent(eventKey)
