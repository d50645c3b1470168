/*
 * Runs the profile and settings fetches concurrently, and caches the settings only when they
 * arrive.
 */
package com.dalnevex.bible

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Fetches the customer profile and system settings in parallel. */
suspend fun refreshSettingsAndProfile(): Pair<Boolean, SystemSettingValues?> = coroutineScope {
    val profileDeferred = async { fetchProfileOk() }
    val settingsDeferred = async { fetchSettingsOrNull() }
    val profileOk = profileDeferred.await()
    val latestSettings = settingsDeferred.await()
    // A failed settings fetch yields null, so the previously cached value is kept.
    if (latestSettings != null) {
        cachedSystemSettingValuesG = latestSettings
    }
    Pair(profileOk, latestSettings)
}
