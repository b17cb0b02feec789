/*
 * Routes each event to the services that res/raw/tracking_config.json lists under the event's key.
 * The file is parsed once, when the dispatcher is built. For each event, the dispatcher walks the
 * services in list order and builds a TrackingConfig from each listed service's sections. It then
 * hands that config to the matching kind-specific track method. An event whose key is not in the
 * file reaches no service.
 */
package com.raltalor.purple.android.tracking

import android.content.Context
import com.raltalor.purple.android.app.R
import com.raltalor.purple.android.app.tracking.TrackingConfig
import com.raltalor.purple.android.app.tracking.TrackingEvent
import com.raltalor.purple.android.app.tracking.TrackingService
import com.raltalor.purple.android.app.tracking.action.ActionEvent
import com.raltalor.purple.android.app.tracking.purchase.PurchaseEvent
import com.raltalor.purple.android.app.tracking.view.ViewEvent
import org.json.JSONObject

/**
 * hands each event to the tracking services that res/raw/tracking_config.json configures for its key,
 * each with its own [TrackingConfig]: `{"<eventKey>": {"<configKey>": {"values": {}, "properties": {}, "parameters": {}}}}`
 */
class TrackingDispatcher(context: Context, private val trackingServices: List<TrackingService>) {

    /**
     * Read eagerly in the constructor, so a missing or malformed file fails when the dispatcher is
     * created rather than on the first event.
     */
    private val trackingConfig = context.resources.openRawResource(R.raw.tracking_config)
        .bufferedReader()
        .use { JSONObject(it.readText()) }

    fun trackView(viewEvent: ViewEvent) = dispatch(viewEvent) { service, config ->
        service.trackView(viewEvent, config)
    }

    fun trackAction(actionEvent: ActionEvent) = dispatch(actionEvent) { service, config ->
        service.trackAction(actionEvent, config)
    }

    fun trackPurchase(purchaseEvent: PurchaseEvent) = dispatch(purchaseEvent) { service, config ->
        service.trackPurchase(purchaseEvent, config)
    }

    private fun dispatch(event: TrackingEvent, track: (TrackingService, TrackingConfig) -> Unit) {
        val eventConfig = trackingConfig.optJSONObject(event.eventKey) ?: return
        for (service in trackingServices) {
            // A service with no entry under this key is skipped; the "donation" purchase in
            // TrackingTest, configured for Adjust alone, reaches only Adjust.
            val serviceConfig = eventConfig.optJSONObject(service.configKey) ?: continue
            val config = TrackingConfig(
                serviceConfig.optJSONObject("values").toMap(JSONObject::getString),
                serviceConfig.optJSONObject("properties").toMap(JSONObject::get),
                serviceConfig.optJSONObject("parameters").toMap(JSONObject::getString),
            )
            track(service, config)
        }
    }

    private fun <T> JSONObject?.toMap(value: JSONObject.(String) -> T): Map<String, T> {
        // A missing section becomes an empty map, so the services never receive a null map.
        val json = this ?: return emptyMap()
        return json.keys().asSequence().associateWith { json.value(it) }
    }
}
