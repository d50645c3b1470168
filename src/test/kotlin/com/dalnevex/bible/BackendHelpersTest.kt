/*
 * Calls the app's top-level backend helpers directly inside runBlocking, against the stub and
 * without launching the activity. One test walks a seeded user through each helper and checks both
 * the stub's record and the globals the helpers fill. Another checks that blank ids and unknown
 * users fail, creating no record and leaving loginCountG untouched. A third stops the stub and
 * expects the PATCH calls to report false. The last feeds in a loosely typed profile to see how
 * its fields are read.
 */
package com.dalnevex.bible

import com.dalnevex.bible.stubs.BibleBackendStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class BackendHelpersTest : AppTestBase() {
    @Test
    fun helpersDoTheirWorkAgainstTheBackend() = runBlocking {
        // boot-url is emptied so the sync has something to copy; afterwards both the record and
        // bootUrlG hold BOOT_URL.
        val user = seedUser("elder", "boot-url" to "")
        // A padded id still finds the user, so the lookup is expected to trim its argument.
        assertTrue(isBibleUserRegistered(" elder "))
        assertFalse(isBibleUserRegistered("nobody"))
        assertTrue(syncSystemSettingsToUser("elder").isSuccess)
        assertEquals(BOOT_URL, user.getString("boot-url"))
        assertEquals(BOOT_URL, bootUrlG)
        assertTrue(mergeSystemSettingDiffs("elder").isSuccess)
        assertEquals(10L, cachedSystemSettingValuesG!!.freeTimeUseLimit)
        assertEquals(BOOT_URL, getSystemSettingValues().bootUrl)
        assertTrue(upsertUserIdentity("elder", " 010-9999 "))
        assertEquals("010-9999", user.getString("contact-info"))
        assertTrue(fetchCustomerProfile("elder"))
        assertTrue(incrementLoginCountAndPersist("elder"))
        assertEquals(2, user.getInt("login-count"))
        assertTrue(persistLastLoginToBackend("elder"))
        // last-login is expected as date and time cut to minutes, with no seconds or zone.
        assertTrue(user.getString("last-login").matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d")))
    }

    @Test
    fun blankIdsAndUnknownUsersFailWithoutChangingState() = runBlocking {
        // A blank id must fail with IllegalArgumentException. An unknown id only has to fail, and
        // the stub answers it with 404.
        assertTrue(syncSystemSettingsToUser(" ").exceptionOrNull() is IllegalArgumentException)
        assertTrue(syncSystemSettingsToUser("nobody").isFailure)
        assertFalse(upsertUserIdentity("nobody", "010-1"))
        // loginCountG is preset so the next check shows that a failed increment leaves the global
        // unchanged.
        loginCountG = 5L
        assertFalse(incrementLoginCountAndPersist("nobody"))
        assertEquals(5L, loginCountG)
        assertTrue(createUserFromLoginWithSystemSettings("newbie", " ", "device").isFailure)
        // The blank contact info must fail before the stub creates anything, and the empty user
        // map confirms this.
        assertTrue(BibleBackendStub.users.isEmpty())
    }

    @Test
    fun patchesReportAnUnreachableBackendAsFalse() = runBlocking {
        // With the stub stopped, connections are refused and both client PATCH calls must return
        // false. finally restarts the stub because later tests share port 8787.
        BibleBackendStub.stop()
        try {
            assertFalse(BibleBackendClient.upsertUserIdentity("elder", "010-1"))
            assertFalse(BibleBackendClient.updateLoginCount("elder", 2L))
        } finally {
            BibleBackendStub.start()
        }
    }

    @Test
    fun profileFieldsAreReadFromNumbersStringsAndLooseKeys() = runBlocking {
        // The record goes straight into the map, with a blank user-name, numbers stored as
        // strings, a padded key with a different case, JSON null, and a number where text is
        // usual.
        BibleBackendStub.users["loose"] = JSONObject()
            .put("user-name", " ")
            .put("login-count", "12")
            .put("free-time-use-limit", " 7.6 ")
            .put(" Annoucement1 ", "notice")
            .put("subscription-status", "2")
            .put("app-installed", JSONObject.NULL)
            .put("device-id", 42)
        assertTrue(fetchCustomerProfile("loose"))
        // A blank user-name falls back to the requested id.
        assertEquals("loose", userIDG)
        assertEquals(12L, loginCountG)
        // " 7.6 " is trimmed, parsed and rounded, so 7.6 gives 8.
        assertEquals(8L, freeTimeUseLimitBibleUsersG)
        // The key " Annoucement1 " still fills annoucement1G, so keys are matched trimmed and
        // without case. The missing annoucement2 gives "".
        assertEquals("notice", annoucement1G)
        assertEquals("", annoucement2G)
        assertEquals(2, subscriptionStatusG)
        // JSON null reads as 0, and the numeric device-id 42 reads as "42".
        assertEquals(0L, appInstalledG)
        assertEquals("42", deviceIDG)

        // A non-numeric status reads as 0. An unknown user then returns false and leaves
        // loginCountG at 12.
        BibleBackendStub.users.getValue("loose").put("subscription-status", "paid")
        assertTrue(fetchCustomerProfile("loose"))
        assertEquals(0, subscriptionStatusG)
        assertFalse(fetchCustomerProfile("nobody"))
        assertEquals(12L, loginCountG)
    }
}
