package com.dalnevex.bible

/** Forces a document reload with cache bust. */
fun MainActivity.loadCacheBustedUrlWithReturn(urlWithReturn: String) {
    // Identical to loadCacheBustedUrl and kept apart only for callers holding a return URL.
    webView.loadUrl(appendKioskDocumentCacheBust(urlWithReturn, forceExternalWebView = true))
}
