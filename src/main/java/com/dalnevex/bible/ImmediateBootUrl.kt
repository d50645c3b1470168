/*
 * Returns the trimmed cached or global boot URL, fetching system settings only when both are
 * blank; failures yield empty.
 */
package com.dalnevex.bible

internal suspend fun resolveImmediateBootUrl(): String {
    val safeBootUrl = cachedSystemSettingValuesG?.bootUrl?.trim().orEmpty()
        .ifBlank { bootUrlG.trim() }
    if (safeBootUrl.isNotBlank()) {
        return safeBootUrl
    }

    return runCatching {
        getSystemSettingValues().bootUrl.trim()
    }.getOrDefault("")
}
