package com.dalnevex.bible

import android.os.CountDownTimer

/** Free (non-premium) timed session: count down until the allowance is spent, then return to boot
 *  and show the daily-limit dialog. Reads and updates [activity]'s session fields. */
internal class FreeSessionCountDownTimer(
    allowedMs: Long,
    private val activity: MainActivity
) : CountDownTimer(allowedMs, 1000L) {

    /**
     * Tick is every 1000 ms but does nothing; only onFinish matters.
     */
    override fun onTick(millisUntilFinished: Long) {
        // Optional: Can be used to update a UI timer display
    }

    override fun onFinish() {
        // Cancel any pending session reminders first.
        activity.cancelFreeUsageReminders()
        // Time's up for this session! Account usage first, then show the dialog.
        activity.addUsedMsToday(activity.activeFreeSessionBudgetMs)
        // The whole budget is charged even if ended early; fields are cleared before ending the
        // session so nothing re-charges it.
        activity.activeFreeSessionStartElapsed = 0L
        activity.activeFreeSessionBudgetMs = 0L
        activity.freeUsageTimer = null
        activity.endSessionAndReturnToBoot()
        // Shown after returning to boot so the dialog sits over the boot screen.
        activity.showDailyLimitReachedDialog()
    }
}
