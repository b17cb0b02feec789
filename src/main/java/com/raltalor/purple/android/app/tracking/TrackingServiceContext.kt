package com.raltalor.purple.android.app.tracking

import android.app.Application
import com.raltalor.purple.android.app.ActionUrlHandler
import com.raltalor.purple.android.app.config.AppConfig

/**
 * what every tracking service needs from the app
 */
class TrackingServiceContext(
    val application: Application,
    val appConfig: AppConfig,
    val actionUrlHandler: ActionUrlHandler,
)
