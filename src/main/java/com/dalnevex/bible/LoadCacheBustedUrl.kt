package com.dalnevex.bible

/** Forces a document reload with a fresh external WebView cache bust. */
fun MainActivity.loadCacheBustedUrl(finalUrl: String) {
    // Because forceExternalWebView is true, the loaded URL always carries a cache-bust parameter.
    webView.loadUrl(appendKioskDocumentCacheBust(finalUrl, forceExternalWebView = true))
}
