/*
 * Gives classes a logging base: a companion that extends Logging supplies `logger`, and
 * reportError logs a throwable at error level.
 */
package com.raltalor.purple.android.app

import mu.KLogging

object AppLogging {

    /**
     * companion base: a class's `logger`, and [reportError] for errors that must not go unseen
     */
    open class Logging : KLogging() {
        fun reportError(message: String, throwable: Throwable) {
            logger.error(throwable) { message }
        }

        companion object : Logging()
    }
}
