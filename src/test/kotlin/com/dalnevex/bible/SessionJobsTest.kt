/*
 * Tests what pressing Start does after an automatic login: a failed refresh, a banned user, a
 * subscriber, and free users with a daily time limit. The free-session tests accept the offer
 * dialog, then move the main looper's clock to fire the minute reminders and the end of the
 * session. They also set today's used time through addUsedMsToday to check the remaining time
 * offered.
 */
package com.dalnevex.bible

import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.dalnevex.bible.stubs.BibleBackendStub
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SessionJobsTest : AppTestBase() {
    private fun MainActivity.pressStart() = findViewById<View>(R.id.startBtn)!!.performClick()

    private fun MainActivity.bootScreenVisibility() = findViewById<View>(R.id.startPage)!!.visibility

    private fun awaitStartOffer(remaining: String) = awaitDialog("오늘 남은 무료 사용 시간은 $remaining 입니다.")

    /**
     * idleFor moves Robolectric's main looper clock forward and runs the tasks that fall due, so
     * timers fire without real waiting.
     */
    private fun advanceClock(duration: Duration) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    @Test
    fun refreshFailureShowsItsToast() {
        val activity = startLoggedIn("reader")
        // Removing the user makes the refresh that Start triggers fail, and the boot screen stays
        // visible.
        BibleBackendStub.users.remove("reader")
        activity.pressStart()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Failed to refresh user data." })
        assertEquals(View.VISIBLE, activity.bootScreenVisibility())
    }

    @Test
    fun inactiveUserGetsTheBanDialog() {
        val activity = startLoggedIn("reader")
        BibleBackendStub.users.getValue("reader").put("operation-status", "suspended")
        activity.pressStart()
        awaitDialog("사용이 금지 되었습니다.")
    }

    @Test
    fun subscribedUserGetsAnUnlimitedSession() {
        val activity = startLoggedIn("patron", "subscription-status" to 1)
        activity.pressStart()
        assertTrue(waitUntil { activity.bootScreenVisibility() == View.GONE })
        // A subscribed user gets no free-usage timer and no dialog.
        assertNull(activity.freeUsageTimer)
        assertNull(latestDialogMessage())
    }

    @Test
    fun freeSessionRemindsEachMinuteThenChargesTheDayAndReturnsToBoot() {
        val activity = startLoggedIn("reader")
        activity.pressStart()
        awaitStartOffer("10분 0초")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, activity.bootScreenVisibility())

        // After one minute the toast shows 9 minutes left. After the remaining 9 minutes plus 1 s,
        // the limit dialog appears, the boot screen returns, and 600 000 ms (the full 10 minutes)
        // is recorded as used today.
        advanceClock(Duration.ofMinutes(1))
        assertEquals("남은 무료 사용 시간: 9분 0초", ShadowToast.getTextOfLatestToast())
        advanceClock(Duration.ofMinutes(9).plusSeconds(1))
        assertEquals("오늘의 무료 사용 시간을 모두 사용했습니다.", latestDialogMessage())
        assertEquals(View.VISIBLE, activity.bootScreenVisibility())
        assertEquals(600_000L, activity.getUsedMsToday())

        // No time left today: the daily-limit dialog comes at once.
        ShadowDialog.reset()
        // The reset just above drops the earlier limit dialog, so the wait below matches only a
        // dialog shown after this press.
        activity.pressStart()
        awaitDialog("오늘의 무료 사용 시간을 모두 사용했습니다.")
    }

    @Test
    fun freeTimeIsTheFullLimitAtFirstStartThenTheLimitLessTodaysUse() {
        val activity = startLoggedIn("reader")
        // With 4 minutes already used, the first press still offers the full 10 minutes; the
        // second offers 10 − 4 = 6.
        activity.addUsedMsToday(4 * 60_000L)
        activity.pressStart()
        awaitStartOffer("10분 0초")
        activity.pressStart()
        awaitStartOffer("6분 0초")

        // A setting of 0 minutes falls back to the user's limit, then to 10 minutes.
        BibleBackendStub.users.getValue("reader").put("free-time-use-limit", 7)
        // Writes a copy of the default settings with freeTimeUseLimit 0 and points the stub at it.
        // The stub reads the file on each request, so the change applies at once. The user's own
        // limit of 7 then gives 7 − 4 = 3.
        BibleBackendStub.settingsFile = File("target/zero-limit-settings.json").apply {
            writeText(JSONObject(File("stubs/system-setting.json").readText()).put("freeTimeUseLimit", 0).toString())
        }
        activity.pressStart()
        awaitStartOffer("3분 0초")
        BibleBackendStub.users.getValue("reader").put("free-time-use-limit", 0)
        // With both limits at 0, the 10-minute fallback applies, and 4 + 1 = 5 minutes used leaves
        // 5.
        activity.addUsedMsToday(60_000L)
        activity.pressStart()
        awaitStartOffer("5분 0초")
    }
}
