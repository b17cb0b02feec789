// Stand-in for the SourcePoint GDPR consent library (a consent service, not served here): the user's
// consent, where it is kept, and the library's errors.
package com.sourcepoint.gdpr_cmplibrary

import android.content.SharedPreferences
import android.util.Log
import org.json.JSONObject

/** the user's consent: vendor id -> [Grant] */
data class y(val h: Map<String, Grant> = emptyMap()) {

    /** [a]: the vendor is granted; [b]: purpose id -> granted */
    data class Grant(val a: Boolean, val b: Map<String, Boolean>)
}

/** the consent kept in SharedPreferences, as JSON */
object d0 {
    private const val KEY = "sp_consent"

    /** the stored consent, or an empty one when none is stored */
    fun i(preferences: SharedPreferences) = read(preferences) ?: y()

    internal fun read(preferences: SharedPreferences): y? {
        val json = JSONObject(preferences.getString(KEY, null) ?: return null)
        return y(json.keys().asSequence().associateWith { vendorId ->
            val grant = json.getJSONObject(vendorId)
            val purposes = grant.getJSONObject("purposes")
            y.Grant(grant.getBoolean("granted"), purposes.keys().asSequence().associateWith(purposes::getBoolean))
        })
    }

    internal fun store(preferences: SharedPreferences, consent: y) {
        val json = JSONObject()
        for ((vendorId, grant) in consent.h) {
            json.put(vendorId, JSONObject().put("granted", grant.a).put("purposes", JSONObject(grant.b)))
        }
        Log.i(TAG, "consent stored: $json")
        preferences.edit().putString(KEY, json.toString()).apply()
    }
}

open class ConsentLibException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    class NoInternetConnectionException(cause: Throwable?) : ConsentLibException("No internet connection", cause)
}
