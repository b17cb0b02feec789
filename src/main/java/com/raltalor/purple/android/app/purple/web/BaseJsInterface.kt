package com.raltalor.purple.android.app.purple.web

import android.webkit.WebView

/**
 * base of the objects that a page's JavaScript calls, added to [webView] by name
 */
abstract class BaseJsInterface(protected val webView: WebView)
