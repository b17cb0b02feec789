package com.raltalor.purple.android.app.tracking

import android.app.Application
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import androidx.annotation.CallSuper
import androidx.annotation.RawRes

import com.raltalor.purple.android.app.consent.ConsentStatus

/**
 * default implementation of [TrackingService] which maintains a [TrackingServiceContext]
 * for easier provisioning of required dependencies to implementing classes
 */
abstract class BaseTrackingService(
    protected val trackingServiceContext: TrackingServiceContext,
) : TrackingService {
    protected val application: Application = trackingServiceContext.application
    protected var isEnabled: Boolean = false

    /**
     * Helper method which builds a [String] by combining the provided template with the given [Map] of optional parameters
     */
    protected fun applyTemplate(template: String?, optionalParameters: Map<String, String>): String? {
        // cancel if template is null or blank
        if (template.isNullOrBlank()) {
            // A null template stays null and a blank one is returned as is. Neither is compiled.
            return template
        }

        val compiler = com.samskivert.mustache.Mustache.compiler().nullValue("").defaultValue("")
        // Surrounding whitespace is trimmed before compiling, so it never reaches the result.
        val compiledTemplate = compiler.compile(template.trim())

        // Only upper-case placeholder names can match an entry. If two keys differ only in case,
        // the later entry's value overwrites the earlier one.
        val data = optionalParameters.mapKeys { it.key.uppercase() }
        return compiledTemplate.execute(data)
    }

    /**
     * Parses license notices from the given raw [resource] or returns an empty list, if no license notices
     * could be loaded from it
     */
    protected fun loadNoticesFromResource(resources: Resources, @RawRes resource: Int): List<de.psdev.licensesdialog.model.Notice> {
        // A missing resource or a parse error gives an empty list, so callers never handle
        // exceptions here.
        return try {
            resources.openRawResource(resource).use { inputStream -> de.psdev.licensesdialog.NoticesXmlParser.parse(inputStream).notices }
        } catch (exception: Exception) {
            logger.error(exception) { "Could not load open source notices: ${exception.message}" }
            emptyList()
        }
    }

    /**
     * called when the tracking consent status was updated
     *
     * [enable] or [disable] are called, according to the provided [consentStatus]
     * if the change in consent status makes it necessary
     */
    @CallSuper
    override fun onConsentUpdated(consentStatus: ConsentStatus) {
        logger.debug { "onConsentUpdated to $consentStatus for ${javaClass.simpleName}" }
        // Any other status leaves the current enabled state untouched.
        when (consentStatus) {
            // The isEnabled guard makes repeated GRANTED or NOT_GRANTED calls no-ops. The flag is
            // set only after enable() returns, so if enable() throws, the next GRANTED retries.
            ConsentStatus.GRANTED -> if (!isEnabled) {
                enable()
                isEnabled = true
            }

            ConsentStatus.NOT_GRANTED -> if (isEnabled) {
                disable()
                isEnabled = false
            }

            else -> {
                // Do nothing for any other status
            }
        }
    }

    /**
     * called when the implementing tracking service needs to be disabled, due to a change in tracking consent status
     */
    abstract fun disable()

    /**
     * called when the implementing tracking service needs to be enabled, due to a change in tracking consent status
     */
    abstract fun enable()

    /**
     * does nothing by default
     */
    override fun handleDeepLink(uri: Uri?) {}

    /**
     * does nothing by default
     */
    override fun handleInstallReferrer(intent: Intent?) {}

    /**
     * companion for [BaseTrackingService]
     */
    companion object : mu.KLogging()
}
