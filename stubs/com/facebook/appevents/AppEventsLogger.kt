// Stand-in for the Facebook SDK's app events logger: it logs each event under the tag "Facebook" and
// sends nothing to a network.
package com.facebook.appevents

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.facebook.TAG
import java.math.BigDecimal
import java.util.Currency

class AppEventsLogger private constructor() {

    fun logEvent(eventName: String, parameters: Bundle) {
        Log.i(TAG, "logEvent $eventName $parameters")
    }

    fun logPurchase(purchaseAmount: BigDecimal, currency: Currency, parameters: Bundle) {
        Log.i(TAG, "logPurchase $purchaseAmount $currency $parameters")
    }

    companion object {
        /**
         * Ignores the context, and the logger returned only logs, while the real one queues events
         * to send.
         */
        fun newLogger(context: Context) = AppEventsLogger()

        fun activateApp(application: Application) {
            Log.i(TAG, "activateApp ${application.packageName}")
        }
    }
}
