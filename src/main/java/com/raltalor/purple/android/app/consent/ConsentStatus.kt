/*
 * A vendor's answer; UNKNOWN means the user has not answered yet.
 */
package com.raltalor.purple.android.app.consent

enum class ConsentStatus {
    GRANTED,
    NOT_GRANTED,
    UNKNOWN,
}
