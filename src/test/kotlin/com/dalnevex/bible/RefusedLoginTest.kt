/*
 * Covers logins that end in an error dialog with nothing loaded in the WebView: a device bound to
 * another id, an id in use on another device, an unreachable stub, a blank contact info, and a
 * failed first settings sync. Each case goes through refusedLogin, which launches, submits the
 * dialog, waits for the message and checks that no URL was loaded.
 */
package com.dalnevex.bible

import com.dalnevex.bible.stubs.AndroidHost
import com.dalnevex.bible.stubs.BibleBackendStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RefusedLoginTest : AppTestBase() {
    private fun refusedLogin(userId: String, contactInfo: String, message: String): MainActivity {
        val activity = launch()
        AndroidHost.submitLoginDialog(activity, userId, contactInfo)
        awaitDialog(message)
        assertNull(loadedUrl(activity))
        return activity
    }

    @Test
    fun deviceBoundToAnotherUserIdRefusesEveryOtherId() {
        seedUser("owner")
        // owner holds this device's ANDROID_ID, so any other id is refused with owner named.
        refusedLogin("stranger", "010-1", "stranger 가 등록되어 있지 않습니다.\n\n이 디바이스에는 owner 가 이미 등록 되어 있습니다.")
        seedUser("traveller", "device-id" to "another-device")
        refusedLogin("traveller", "010-1", "유저 ID \"traveller\"은(는) 이미 다른 디바이스에서 사용되고 있습니다.")
    }

    @Test
    fun profileBoundToAnotherDeviceIsRefused() {
        val user = seedUser("roamer", "device-id" to "another-device")
        refusedLogin("roamer", "010-1", "이 유저 ID는 이미 다른 디바이스에 등록되어 있습니다.")
        // Count and contact keep their seeded values, so the refusal comes before any write.
        assertEquals(1, user.getInt("login-count"))
        assertEquals("010-0000", user.getString("contact-info"))
    }

    @Test
    fun unreachableBackendFailsTheBindingCheck() {
        BibleBackendStub.stop()
        try {
            refusedLogin("newbie", "010-1", "디바이스 사용자 확인 실패")
        } finally {
            BibleBackendStub.start()
        }
        // Checked after the restart: no user was created while the stub was down.
        assertTrue(BibleBackendStub.users.isEmpty())
    }

    @Test
    fun blankContactInfoFailsToSaveAndTheFormComesBack() {
        val activity = refusedLogin("newbie", "", "사용자 정보를 저장하지 못했습니다.")
        assertFalse(BibleBackendStub.users.containsKey("newbie"))
        // The login dialog is still showing, so the form can be filled in again.
        assertTrue(activity.loginDialog!!.isShowing)
    }

    @Test
    fun failedFirstSystemSyncRefusesTheLogin() {
        val user = seedUser("elder")
        // A missing file makes the stub's settings read throw, so the sync endpoints answer 500.
        BibleBackendStub.settingsFile = File("target/no-such-settings.json")
        refusedLogin("elder", "010-1", "system_setting 동기화 실패")
        assertEquals(1, user.getInt("login-count"))
        // No last-login was written and the count is still 1.
        assertFalse(user.has("last-login"))
    }
}
