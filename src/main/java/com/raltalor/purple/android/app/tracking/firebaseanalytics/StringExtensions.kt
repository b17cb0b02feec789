/*
 * Shapes Firebase names and values: sanitize turns each disallowed character into _, so "a-b c"
 * becomes "a_b_c", and truncate keeps a prefix.
 */
package com.raltalor.purple.android.app.tracking.firebaseanalytics

private val INVALID_NAME_CHARS = Regex("[^A-Za-z0-9_]")

/**
 * replaces each character that Firebase doesn't allow in a name (outside A-Z, a-z, 0-9 and _) with _
 */
fun String.sanitize(): String = replace(INVALID_NAME_CHARS, "_")

/**
 * keeps at most [maxLength] leading characters
 */
fun String.truncate(maxLength: Int): String = take(maxLength)

/**
 * Both overloads erase to the same JVM signature, so this one needs a different JVM name.
 */
@JvmName("truncateNullable")
fun String?.truncate(maxLength: Int): String? = this?.truncate(maxLength)
