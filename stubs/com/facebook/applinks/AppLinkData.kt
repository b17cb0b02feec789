// Stand-in for the Facebook SDK's deferred app links: there is no server to ask, so the answer is always
// "no deferred link" (null), logged under the tag "Facebook".
package com.facebook.applinks

import android.content.Context
import android.net.Uri
import android.util.Log
import com.facebook.TAG

class AppLinkData private constructor(val targetUri: Uri?) {

    fun interface CompletionHandler {
        fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?)
    }

    companion object {
        /**
         * Answers at once on the calling thread, while the real SDK answers later on a background
         * thread.
         */
        fun fetchDeferredAppLinkData(context: Context, completionHandler: CompletionHandler) {
            Log.i(TAG, "fetchDeferredAppLinkData: no deferred link")
            completionHandler.onDeferredAppLinkDataFetched(null)
        }
    }
}
