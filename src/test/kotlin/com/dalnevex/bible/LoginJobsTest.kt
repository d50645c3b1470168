/*
 * Drives the login dialog through the running app and checks both the stub's records and what the
 * WebView loads. A launch shows the boot screen and a login dialog whose help text is read from
 * its non-editable TextViews. A first login creates the user. A user already bound to this device
 * has its contact updated and its login counted. A later launch with saved credentials loads the
 * boot URL at once, then counts the login without loading again. A credentials file naming an id
 * the backend lacks still leads to that user being created.
 */
package com.dalnevex.bible

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalnevex.bible.stubs.AndroidHost
import com.dalnevex.bible.stubs.AndroidHost.descendants
import com.dalnevex.bible.stubs.BibleBackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LoginJobsTest : AppTestBase() {
    /**
     * EditText is a TextView, so it is filtered out to keep typed input apart from the dialog's
     * labels.
     */
    private fun View.texts(): List<String> =
        descendants().filterIsInstance<TextView>().filter { it !is EditText }.map { it.text.toString() }

    @Test
    fun startShowsBootScreenAndLoginDialogWithAnnouncements() {
        val activity = launch()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.startPage)!!.visibility)
        val help = "유저 ID와 연락처를 입력하세요.\n한 디바이스에는 하나의 유저 ID만 등록할 수 있습니다."
        // The dialog appears after launch returns and its window may still be null, so the checks
        // are null-safe inside the wait.
        assertTrue(waitUntil { activity.loginDialog?.window?.decorView?.texts()?.contains(help) == true })
    }

    @Test
    fun firstLoginCreatesUserSavesCredentialsAndLoadsBootUrl() {
        val activity = launch()
        AndroidHost.submitLoginDialog(activity, "newbie", "010-1111")
        assertTrue(waitUntil { loadedUrl(activity) != null })

        val user = BibleBackendStub.users.getValue("newbie")
        assertEquals(AndroidHost.ANDROID_ID, user.getString("device-id"))
        assertEquals("010-1111", user.getString("contact-info"))
        // The stub creates a record with login-count 0, so 1 here shows the first login was
        // counted once.
        assertEquals(1, user.getInt("login-count"))
        assertTrue(user.getString("last-login").isNotBlank())
        assertEquals(BOOT_URL, user.getString("boot-url"))
        assertEquals("newbie", activity.savedUserIdInCredentialsFile)
        // The loaded URL is the boot URL with userid and _kiosk_docver query parameters appended.
        assertTrue(loadedUrl(activity)!!.startsWith("$BOOT_URL?userid=newbie&_kiosk_docver="))
    }

    @Test
    fun existingUserOnThisDeviceSavesIdentityAndCountsLogin() {
        // boot-url is blanked so the login's settings sync can be seen to restore it; the count
        // goes from 3 to 4.
        val user = seedUser("elder", "login-count" to 3, "boot-url" to "")
        val activity = launch()
        AndroidHost.submitLoginDialog(activity, "elder", "010-2222")
        assertTrue(waitUntil { loadedUrl(activity) != null })

        assertEquals("010-2222", user.getString("contact-info"))
        assertEquals(4, user.getInt("login-count"))
        assertEquals(BOOT_URL, user.getString("boot-url"))
        assertTrue(loadedUrl(activity)!!.startsWith("$BOOT_URL?userid=elder"))
    }

    @Test
    fun laterStartLogsInFromSavedCredentialsWithOneLoad() {
        val first = launch()
        AndroidHost.submitLoginDialog(first, "returning", "010-3333")
        assertTrue(waitUntil { loadedUrl(first) != null })
        // Blanks the globals as a new process would; the stub's users and the credentials file
        // from the first login remain.
        resetGlobals()

        val activity = launch()
        assertTrue(waitUntil { loadedUrl(activity) != null })
        // Captured before the automatic login finishes. The last check shows the completed login
        // did not reload the WebView.
        val shownAtOnce = loadedUrl(activity)
        assertTrue(shownAtOnce!!.startsWith("$BOOT_URL?userid=returning"))
        val user = BibleBackendStub.users.getValue("returning")
        assertTrue(waitUntil { activity.title == "Bible (returning)" })
        assertEquals(2, user.getInt("login-count"))
        assertEquals(shownAtOnce, loadedUrl(activity))
    }

    @Test
    fun savedUserWithoutProfileIsCreatedOnNextLogin() {
        // Credentials exist but the stub holds no ghost user. The dialog still appears, and
        // submitting it creates the user bound to this device.
        saveCredentials("ghost")
        val activity = launch()
        AndroidHost.submitLoginDialog(activity, "ghost", "010-4444")
        assertTrue(waitUntil { BibleBackendStub.users["ghost"]?.optInt("login-count") == 1 })
        assertEquals(AndroidHost.ANDROID_ID, BibleBackendStub.users.getValue("ghost").getString("device-id"))
    }
}
