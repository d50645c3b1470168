/*
 * Fetches system settings, logging any failure and returning null instead of throwing.
 */
package com.dalnevex.bible

suspend fun fetchSettingsOrNull(): SystemSettingValues? =
    runCatching { BibleBackendClient.fetchSystemSettingValues() }.getOrElse { e ->
        println("fetchSystemSettingValues on Start failed: ${e.message}")
        null
    }
