/*
 * Passes an install-referrer broadcast to every tracking service, in list order. It casts the
 * application context to MainApplication, so it works only inside this app.
 */
package com.raltalor.purple.android.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * hands the store's install referrer to every tracking service
 */
class InstallReferrerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as MainApplication).trackingServices.forEach { it.handleInstallReferrer(intent) }
    }
}
