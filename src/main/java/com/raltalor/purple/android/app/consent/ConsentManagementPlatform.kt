/*
 * Consent platform contract. showConsentScreen and showPrivacySettings emit UI events for the host
 * to display, and consentChanges signals updates to stored consent. The getters answer per vendor;
 * ConsentTest expects null info and UNKNOWN status before any answer.
 */
package com.raltalor.purple.android.app.consent

import android.app.Application
import kotlinx.coroutines.flow.Flow

/**
 * asks the user for tracking consent and answers it per vendor
 */
abstract class ConsentManagementPlatform(protected val application: Application) {
    abstract fun consentChanges(): Flow<ConsentChanged>
    abstract fun getConsentInfo(vendorId: String): ConsentInfo?
    abstract fun getConsentStatus(vendorId: String): ConsentStatus

    /** grants [vendorId] the given purposes (all of its purposes when empty) */
    abstract suspend fun grantConsent(vendorId: String, purposeIds: List<String>)
    abstract fun showPrivacySettings(): Flow<ConsentEvent>
    abstract fun showConsentScreen(): Flow<ConsentEvent>
}
