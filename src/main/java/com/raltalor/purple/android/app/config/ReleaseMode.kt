/*
 * Build mode; ServicesTest shows it choosing Adjust's sandbox or production setup.
 */
package com.raltalor.purple.android.app.config

enum class ReleaseMode {
    DEBUG,
    RELEASE,
}
