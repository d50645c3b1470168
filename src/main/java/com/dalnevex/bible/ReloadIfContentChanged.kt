package com.dalnevex.bible

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reloads the page on the Main dispatcher only when [webTierContentChanged] reports that the
 * external tier content has changed.
 */
suspend fun MainActivity.reloadIfContentChanged(urlWithReturn: String) {
    val changed =
        applicationContext.webTierContentChanged(WebDocTier.EXTERNAL, urlWithReturn)
    if (changed) {
        // The check runs on the caller's dispatcher, and the WebView is only touched after
        // switching to Main.
        withContext(Dispatchers.Main) {
            loadCacheBustedUrlWithReturn(urlWithReturn)
        }
    }
}
