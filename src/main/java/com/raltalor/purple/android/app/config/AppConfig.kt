/*
 * Holds the release mode that MainApplication derives from the debug_build resource.
 */
package com.raltalor.purple.android.app.config

class AppConfig(val releaseMode: ReleaseMode)
