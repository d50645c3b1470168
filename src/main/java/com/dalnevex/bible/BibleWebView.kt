package com.dalnevex.bible

import android.content.Context
import android.webkit.WebView

/** The WebView that shows the boot URL's documents; [Status] tells whether the last load finished. */
class BibleWebView(context: Context) : WebView(context) {
    /**
     * A load that fails has no state of its own among these two values.
     */
    enum class Status { LOADING, DONE }
}
