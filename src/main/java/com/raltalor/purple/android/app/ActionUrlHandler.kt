package com.raltalor.purple.android.app

/**
 * opens a URL that a tracking SDK hands to the app (deep links, deferred app links)
 */
interface ActionUrlHandler {
    /** true when the app handled [url] */
    fun handleActionUrl(url: String): Boolean
}
