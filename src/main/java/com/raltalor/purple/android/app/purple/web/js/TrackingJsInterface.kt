/*
 * Bridges tracking calls from script in a WebView to the TrackingDispatcher. Each bridged method
 * wraps its arguments in one of the nested event classes, copies the JSON-encoded optional
 * parameters onto it, and then dispatches it. A malformed optional-parameter string is only
 * logged, so the event is still dispatched, with none or only some of its optional parameters.
 */
package com.raltalor.purple.android.app.purple.web.js

import android.webkit.JavascriptInterface
import android.webkit.WebView

import com.raltalor.purple.android.app.purple.web.BaseJsInterface
import com.raltalor.purple.android.app.tracking.OptionalParamsTarget
import com.raltalor.purple.android.app.tracking.action.ActionEvent
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.app.tracking.view.ViewEvent
import com.raltalor.purple.android.tracking.TrackingDispatcher
import com.raltalor.purple.android.tracking.event.action.BaseActionEvent
import com.raltalor.purple.android.tracking.event.purchase.BasePurchaseEvent
import com.raltalor.purple.android.tracking.event.view.BaseViewEvent

import org.json.JSONObject

class TrackingJsInterface(webView: WebView, private val trackingDispatcher: TrackingDispatcher) :
    BaseJsInterface(webView) {

    // copies the JSON encoded optional parameters onto the event, with upper-cased keys
    private fun addOptionalParams(target: OptionalParamsTarget, optionalParams: String, key: String) {
        // Any exception ends the loop, but entries already put stay on the event. Example:
        // {"level":"3"} becomes put("LEVEL", "3"); keys that differ only in case end up under the
        // same upper-cased key.
        try {
            val json = JSONObject(optionalParams)
            val iterator = json.keys()
            while (iterator.hasNext()) {
                val jsKey = iterator.next()
                target.put(jsKey.uppercase(), json.getString(jsKey))
            }
        } catch (e: Exception) {
            logger.warn { "Could not parse optional params $optionalParams for key $key" }
        }
    }

    /**
     * Page script can call methods with this annotation, and the WebView invokes them on its
     * JavaScript bridge thread, not the main thread.
     */
    @JavascriptInterface
    fun trackView(key: String, optionalParams: String) {
        val event = JsViewEvent(key)
        addOptionalParams(event, optionalParams, key)
        trackingDispatcher.trackView(event)
    }

    @JavascriptInterface
    fun trackAction(key: String, optionalParams: String) {
        val event = JsActionEvent(key)
        addOptionalParams(event, optionalParams, key)
        trackingDispatcher.trackAction(event)
    }

    @JavascriptInterface
    fun trackPurchase(
        key: String,
        productId: String,
        price: Double,
        currencyCode: String,
        transactionId: String,
        optionalParams: String
    ) {
        // The constructor takes transactionId before price and currencyCode, which differs from
        // the order of this method's parameters.
        val event = JsPurchaseEvent(key, productId, transactionId, price, currencyCode)
        addOptionalParams(event, optionalParams, key)
        trackingDispatcher.trackPurchase(event)
    }

    class JsViewEvent(eventKey: String) : BaseViewEvent(eventKey), ViewEvent

    class JsActionEvent(eventKey: String) : BaseActionEvent(eventKey), ActionEvent

    class JsPurchaseEvent(
        eventKey: String,
        productId: String,
        transactionId: String,
        price: Double,
        currencyCode: String
    ) : BasePurchaseEvent(eventKey, productId, transactionId, price, currencyCode), PurchaseEvent

    /**
     * Supplies the logger used when optional parameters cannot be parsed.
     */
    companion object : mu.KLogging()
}
