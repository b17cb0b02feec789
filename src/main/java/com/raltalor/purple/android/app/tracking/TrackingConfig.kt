package com.raltalor.purple.android.app.tracking

/**
 * one service's entry for one event key in res/raw/tracking_config.json
 */
data class TrackingConfig(
    val values: Map<String, String>,
    val properties: Map<String, Any>,
    val parameters: Map<String, String>,
)
