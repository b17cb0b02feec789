/*
 * Connects a consent library to the app's ConsentManagementPlatform by keeping the latest stored
 * value in a MutableStateFlow, filled from shared preferences at construction, and answering
 * per-vendor status and info queries from it. Both show methods use buildConsentFlow, which
 * registers four callbacks, builds the library object off the main thread, runs the given action
 * on the main thread, and emits ConsentEvents until a callback closes the channel. grantConsent
 * suspends on a one-shot callback and writes its result into the same state flow, whose later
 * changes consentChanges reports.
 */
package com.raltalor.purple.android.cmp.sourcepoint

import android.app.Application
import android.view.View
import androidx.annotation.Keep
import androidx.preference.PreferenceManager
import com.sourcepoint.gdpr_cmplibrary.ConsentLibException
import com.sourcepoint.gdpr_cmplibrary.d0
import com.sourcepoint.gdpr_cmplibrary.v
import com.sourcepoint.gdpr_cmplibrary.x
import com.sourcepoint.gdpr_cmplibrary.y
import com.raltalor.purple.android.app.AppLogging
import com.raltalor.purple.android.app.consent.ConsentChanged
import com.raltalor.purple.android.app.consent.ConsentEvent
import com.raltalor.purple.android.app.consent.ConsentInfo
import com.raltalor.purple.android.app.consent.ConsentManagementPlatform
import com.raltalor.purple.android.app.consent.ConsentStatus
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.sendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

@Keep
class SourcePointCMP(application: Application) : ConsentManagementPlatform(application) {

    private val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(application)

    /**
     * Null until init assigns it. The callback in buildConsentFlow and grantConsent overwrite it,
     * and the query methods treat null as having no data.
     */
    private val consentData = MutableStateFlow<y?>(null)

    /**
     * toInt runs during construction, so a non-numeric resource string throws
     * NumberFormatException there.
     */
    private val accountId = application.getString(R.string.cmp_sourcepoint_account_id).toInt()
    private val propertyId = application.getString(R.string.cmp_sourcepoint_property_id).toInt()
    private val propertyName = application.getString(R.string.cmp_sourcepoint_property_name)
    private val privacyManagerId = application.getString(R.string.cmp_sourcepoint_privacy_manager_id)

    init {
        // If reading from preferences throws, an instance from the no-argument constructor is
        // stored instead, so the state is non-null after construction.
        consentData.value = try {
            d0.i(sharedPreferences)
        } catch (e: Exception) {
            y()
        }
    }

    private fun buildConsentFlow(onReady: (x) -> Unit): Flow<ConsentEvent> {
        // channelFlow is cold: nothing is built or shown until a collector starts, and each
        // collection builds a new library object.
        return channelFlow {
            val consentLib = withContext(Dispatchers.Default) {
                gdprConsentLibBuilder().apply {
                    r(object: x.h_2 {
                        override fun a(view: View) {
                            logger.debug { "onConsentUIReady: $view" }
                            // Once the completion callback has closed the channel, later callbacks
                            // skip sending. sendBlocking blocks the calling thread until the
                            // channel accepts the event.
                            if (!isClosedForSend) {
                                sendBlocking(ConsentEvent.UiReady(view))
                            }
                        }
                    })
                    q(object: x.g_2 {
                        override fun a(view: View?) {
                            logger.debug { "onConsentUIFinished" }
                            if (!isClosedForSend) {
                                sendBlocking(ConsentEvent.UiFinished)
                            }
                        }
                    })
                    p(object: x.f_2 {
                        override fun a(consent: y?) {
                            logger.debug { "onConsentReady: $consent" }
                            // This is stored before Done is sent, so a collector reacting to Done
                            // already sees the new value through the query methods.
                            consentData.value = consent
                            if (!isClosedForSend) {
                                sendBlocking(ConsentEvent.Done)
                                close()
                            }
                        }
                    })
                    s(object : x.i_2 {
                        override fun a(error: ConsentLibException) {
                            logger.debug { "onError: $error" }
                            // The error and its wrapped cause are both checked, so a no-connection
                            // error is recognised whether it carries a cause or arrives wrapped.
                            when {
                                // Without a connection the flow ends as if consent was completed
                                error is ConsentLibException.NoInternetConnectionException ||
                                    error.cause is ConsentLibException.NoInternetConnectionException -> {
                                    if (!isClosedForSend) {
                                        offer(ConsentEvent.Done)
                                        close()
                                    }
                                }

                                else -> {
                                    // Any other error is logged, reported and forwarded as Error
                                    // without closing, so the flow stays open for further
                                    // callbacks.
                                    logger.error(error) { "Unknown error occurred: $error" }
                                    AppLogging.Logging.reportError("[GDPRConsentLib.onError] Unknown error occurred: $error", error)
                                    if (!isClosedForSend) {
                                        sendBlocking(ConsentEvent.Error(error))
                                    }
                                }
                            }
                        }
                    })
                }
            }
            // onReady runs on Main with the result of a() on the object built on Default.
            withContext(Dispatchers.Main) {
                onReady(consentLib.a())
            }
            // This keeps the producer suspended until a callback calls close() or the collector
            // cancels.
            awaitClose {
                logger.debug { "Flow finished" }
            }
        }
    }

    private fun gdprConsentLibBuilder(): v {
        return x.z(accountId, propertyName, propertyId, privacyManagerId, application)
    }

    override fun consentChanges(): Flow<ConsentChanged> {
        // Skip the current value, only report later changes
        return consentData
            .drop(1)
            .map {
                ConsentChanged
            }
    }

    override fun getConsentInfo(vendorId: String): ConsentInfo? {
        // Returns null both when no data is held and when the vendor has no entry.
        val accept = consentData.value?.h?.get(vendorId) ?: return null
        return ConsentInfo(vendorId, accept.a, accept.b)
    }

    override fun getConsentStatus(vendorId: String): ConsentStatus {
        val accepted = consentData.value?.h?.get(vendorId)
        // A missing vendor gives UNKNOWN, an entry whose a is true gives GRANTED, and any other
        // entry gives NOT_GRANTED.
        return when {
            accepted == null -> ConsentStatus.UNKNOWN
            accepted.a -> ConsentStatus.GRANTED
            else -> ConsentStatus.NOT_GRANTED
        }
    }

    override suspend fun grantConsent(vendorId: String, purposeIds: List<String>) {
        withContext(Dispatchers.Main) {
            // An unknown vendor makes the caller throw IllegalArgumentException before any library
            // call, leaving consentData unchanged.
            val consent = suspendCoroutine<y?> { continuation ->
                val vendorConsent = consentData.value?.h?.get(vendorId)
                if (vendorConsent == null) {
                    continuation.resumeWithException(IllegalArgumentException("Unknown vendor"))
                    return@suspendCoroutine
                }
                // An empty purposeIds means every key of the vendor entry's b map. For example,
                // keys p1 and p2 with an empty list send both.
                val allPurposes = if (purposeIds.isEmpty()) {
                    ArrayList(vendorConsent.b.keys)
                } else {
                    purposeIds
                }
                // The coroutine resumes only when this callback fires. If it is never called,
                // grantConsent never returns.
                gdprConsentLibBuilder().a().j(ArrayList(listOf(vendorId)), ArrayList(allPurposes), ArrayList(), object : x.f_2 {
                    override fun a(consent: y?) {
                        continuation.resume(consent)
                    }
                })
            }
            // A null result is stored as is, after which every vendor reports UNKNOWN.
            consentData.value = consent
        }
    }

    /**
     * The two show methods differ only in which method runs on the main thread once the object is
     * built.
     */
    override fun showPrivacySettings(): Flow<ConsentEvent> {
        return buildConsentFlow {
            it.U()
        }
    }

    override fun showConsentScreen(): Flow<ConsentEvent> {
        return buildConsentFlow {
            it.L()
        }
    }

    companion object : AppLogging.Logging()
}
