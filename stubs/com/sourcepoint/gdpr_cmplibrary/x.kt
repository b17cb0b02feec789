// Stand-in for the SourcePoint GDPR consent library (a consent service, not served here). The names are
// the ones that the app calls. It serves the properties below from its own data, asks the user with a
// plain view ("Accept all", "Reject all"), keeps the consent in the app's default SharedPreferences and
// logs each call under the tag "SourcePoint". It sends nothing to a network.
package com.sourcepoint.gdpr_cmplibrary

import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.preference.PreferenceManager

internal const val TAG = "SourcePoint"

/** The consent service's own data: account id and property name -> vendor id -> the vendor's purpose ids. */
private val PROPERTIES = mapOf(
    (1234 to "app.purple.raltalor") to mapOf(
        "vendor-adjust" to listOf("measurement"),
        "vendor-facebook" to listOf("ads", "measurement"),
        "vendor-google-firebase" to listOf("measurement"),
    ),
)

/** the consent library of one property, built by [v] */
class x internal constructor(private val builder: v) {

    /** consent UI ready */
    interface h_2 {
        fun a(view: View)
    }

    /** consent UI finished */
    interface g_2 {
        fun a(view: View?)
    }

    /** consent ready */
    interface f_2 {
        fun a(consent: y?)
    }

    /** error */
    interface i_2 {
        fun a(error: ConsentLibException)
    }

    private val context = builder.context
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    /** the consent message: a stored consent is answered at once, else the user is asked */
    fun L() {
        Log.i(TAG, "consent message for ${builder.propertyName}")
        val vendors = vendors() ?: return
        val stored = d0.read(preferences)
        if (stored != null) {
            builder.onConsentReady?.a(stored)
        } else {
            ask(vendors)
        }
    }

    /** the privacy manager: the user is always asked */
    fun U() {
        Log.i(TAG, "privacy manager ${builder.privacyManagerId} for ${builder.propertyName}")
        ask(vendors() ?: return)
    }

    /** grants the stored consent's [vendors] with the given purposes */
    fun j(vendors: ArrayList<String>, purposes: ArrayList<String>, legInt: ArrayList<String>, callback: f_2) {
        // Vendors missing from the stored consent are not added, so with nothing stored this
        // grants nothing, and legInt is ignored, while the real library sends all three lists to
        // its server.
        Log.i(TAG, "custom consent vendors=$vendors purposes=$purposes")
        val consent = y(d0.i(preferences).h.mapValues { (vendorId, grant) ->
            if (vendorId in vendors) y.Grant(true, grant.b.mapValues { (id, on) -> on || id in purposes }) else grant
        })
        d0.store(preferences, consent)
        callback.a(consent)
    }

    /** the property's vendors, or null after an error is answered */
    private fun vendors(): Map<String, List<String>>? {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        @Suppress("DEPRECATION")
        if (connectivityManager?.activeNetworkInfo == null) {
            builder.onError?.a(ConsentLibException.NoInternetConnectionException(java.io.IOException("No active network")))
            return null
        }
        val vendors = PROPERTIES[builder.accountId to builder.propertyName]
        if (vendors == null) {
            builder.onError?.a(ConsentLibException("Unknown property ${builder.accountId}/${builder.propertyName}"))
        }
        return vendors
    }

    private fun ask(vendors: Map<String, List<String>>) {
        val view = LinearLayout(context)
        view.orientation = LinearLayout.VERTICAL
        view.setBackgroundColor(Color.WHITE)
        for ((text, granted) in listOf("Accept all" to true, "Reject all" to false)) {
            val button = Button(context)
            button.text = text
            button.setOnClickListener {
                Log.i(TAG, text)
                builder.onUiFinished?.a(view)
                val consent = y(vendors.mapValues { (_, purposes) -> y.Grant(granted, purposes.associateWith { granted }) })
                d0.store(preferences, consent)
                builder.onConsentReady?.a(consent)
            }
            view.addView(button)
        }
        builder.onUiReady?.a(view)
    }

    companion object {
        /**
         * propertyId is dropped here, while the real builder uses it to identify the property.
         */
        fun z(accountId: Int, propertyName: String, propertyId: Int, privacyManagerId: String, context: Context) =
            v(accountId, propertyName, privacyManagerId, context)
    }
}

/** builds [x] with its callbacks */
class v internal constructor(
    internal val accountId: Int,
    internal val propertyName: String,
    internal val privacyManagerId: String,
    internal val context: Context,
) {
    internal var onUiReady: x.h_2? = null
    internal var onUiFinished: x.g_2? = null
    internal var onConsentReady: x.f_2? = null
    internal var onError: x.i_2? = null

    fun r(callback: x.h_2) = apply { onUiReady = callback }

    fun q(callback: x.g_2) = apply { onUiFinished = callback }

    fun p(callback: x.f_2) = apply { onConsentReady = callback }

    fun s(callback: x.i_2) = apply { onError = callback }

    fun a() = x(this)
}
