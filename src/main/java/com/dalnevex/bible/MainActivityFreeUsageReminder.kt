/*
 * Shows the remaining-time toast only during a started, budgeted free session.
 */
package com.dalnevex.bible

internal fun MainActivity.showFreeUsageMinuteReminder(remaining: Long) {
    if (activeFreeSessionStartElapsed <= 0L || activeFreeSessionBudgetMs <= 0L) {
        return
    }
    showRemainingTimeToast(remaining)
}
