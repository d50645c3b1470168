/*
 * Delegates directly to syncSystemSettingDiffsToBibleUsers and passes its Result through
 * unchanged.
 */
package com.dalnevex.bible

suspend fun mergeSystemSettingDiffs(normalizedUserName: String): Result<Unit> =
    syncSystemSettingDiffsToBibleUsers(normalizedUserName)
