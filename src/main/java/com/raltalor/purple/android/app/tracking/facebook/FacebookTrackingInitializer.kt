/*
 * A License for the licenses dialog whose summary and full text are both the licence name followed
 * by its URL. No licence text is read from resources, so the context argument is ignored.
 */
package com.raltalor.purple.android.app.tracking.facebook

import android.content.Context
import de.psdev.licensesdialog.licenses.License

/**
 * the licence of the Facebook SDK, registered so that its notice (res/raw/licenses_tracker_facebook.xml)
 * can name it; its texts point at the licence
 */
class FacebookTrackingInitializer : License() {

    override fun getName() = NAME

    override fun readSummaryTextFromResources(context: Context) = "$NAME: $URL"

    /**
     * Reuses the summary, so the full text is the same single line.
     */
    override fun readFullTextFromResources(context: Context) = readSummaryTextFromResources(context)

    override fun getVersion() = ""

    override fun getUrl() = URL

    companion object {
        private const val NAME = "Facebook Platform License"
        private const val URL = "https://github.com/facebook/facebook-android-sdk/blob/main/LICENSE.txt"
    }
}
