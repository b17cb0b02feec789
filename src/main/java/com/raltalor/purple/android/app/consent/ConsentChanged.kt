package com.raltalor.purple.android.app.consent

/** emitted when the stored consent changed: read the new status again */
object ConsentChanged
