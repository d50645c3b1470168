/*
 * Resolves a boot URL on the IO dispatcher, then stores it in bootUrlG, caches it on the activity
 * and loads it with the user name.
 */
package com.dalnevex.bible

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ImmediateBootUrlLoader(
    private val activity: MainActivity,
    private val userName: String
) {
    suspend fun load() {
        val immediateBootUrl = withContext(Dispatchers.IO) {
            resolveImmediateBootUrl()
        }
        // A blank result stores, caches and loads nothing.
        if (immediateBootUrl.isBlank()) {
            return
        }
        bootUrlG = immediateBootUrl
        activity.saveCachedBootUrl(immediateBootUrl)
        activity.allowStartMenuNavigationOnce = true
        activity.prepareBootScreenLoadingOverlay()
        activity.loadUrlWithParameter(immediateBootUrl, userName)
    }
}
