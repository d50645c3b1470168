/*
 * Runs startup once settings and profile are refreshed off the main thread, then picks one
 * outcome: an error toast, a blocking ban dialog, an unlimited session for subscribers, or a free
 * session sized by today's remaining budget. The boot loading indicator is hidden however the flow
 * ends.
 */
package com.dalnevex.bible

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlin.system.exitProcess

internal suspend fun MainActivity.runBootFlow() {
    try {
        // The pair's first value is the success flag and the second is the latest settings, which
        // may be null, so the limit below falls back further.
        val refreshResult = withContext(Dispatchers.IO) {
            println("Refreshing user profile + system_setting (parallel)...")
            coroutineScope {
                refreshSettingsAndProfile()
            }
        }

        val refreshSuccess = refreshResult.first
        val latestSystemSettings = refreshResult.second

        if (!refreshSuccess) {
            syncBootScreenModeFromLoadedUrl(webUrl = webView.url, showWebContent = false)
            Toast.makeText(
                this@runBootFlow,
                "Failed to refresh user data.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Any status other than exactly "active" blocks use; the dialog cannot be cancelled, and
        // confirming it ends all activities and then the process.
        if (operationStatusG != "active") {
            AlertDialog.Builder(this@runBootFlow)
                .setTitle("사용 상태")
                .setMessage("사용이 금지 되었습니다.")
                .setPositiveButton("오케이") { dialog, _ ->
                    dialog.dismiss()
                    finishAffinity()
                    android.os.Process.killProcess(android.os.Process.myPid())
                    exitProcess(0)
                }
                .setCancelable(false)
                .show()
            return
        }

        if (isSubscribed()) {
            beginUnlimitedSession()
            return
        }

        // system_setting.free_time_use_limit 는 "분" 단위로 사용.
        // 일일 무료시간(ms) 한도는 free_time_use_limit(분) * 60 * 1000 로 계산한다.
        val limitMinutesFromSystem = latestSystemSettings?.freeTimeUseLimit
            ?.takeIf { it > 0L }
            ?: freeTimeUseLimitBibleUsersG.takeIf { it > 0L }
            ?: 10L

        val limitMsFromSystem = limitMinutesFromSystem * MINUTE_MS
        val usedTodayMs = getUsedMsToday()
        val isFirstFreeStartAfterInstall = !hasCompletedFirstFreeStartAfterInstall()
        // The first free start after install ignores today's recorded usage and grants the full
        // limit; for example, with a 10 minute limit and 4 minutes used, the first start gives
        // 600000 ms and later starts give 360000 ms.
        val remainingMs = if (isFirstFreeStartAfterInstall) {
            limitMsFromSystem
        } else {
            (limitMsFromSystem - usedTodayMs).coerceAtLeast(0L)
        }
        if (isFirstFreeStartAfterInstall) {
            markFirstFreeStartAfterInstallDone()
        }

        println(
            "Free usage (Start): firstAfterInstall=$isFirstFreeStartAfterInstall, " +
                "system_setting minutes=$limitMinutesFromSystem, limitMs=$limitMsFromSystem, usedTodayMs=$usedTodayMs, remainingMs=$remainingMs"
        )

        if (remainingMs <= 0L) {
            syncBootScreenModeFromLoadedUrl(webUrl = webView.url, showWebContent = false)
            showDailyLimitReachedDialog()
            return
        }

        showPreStartFreeUsageDialog(remainingMs) {
            beginFreeSession(remainingMs)
        }
    } finally {
        // This is in finally, so the indicator is cleared on every early return and on exceptions.
        showBootLoadingIndicator = false
        setBootLoadingVisible(false)
    }
}
