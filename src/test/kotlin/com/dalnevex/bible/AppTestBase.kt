/*
 * Gives each Robolectric test a fresh start. Before each test it prepares the host (PATCH allowed,
 * backend stub running, ANDROID_ID set), empties the stub's users, points the stub back at the
 * default settings and documents, and blanks the app's globals. Subclasses then seed backend users
 * with seedUser, launch MainActivity and poll the main looper through the wait helpers.
 * startLoggedIn chains these steps: seed the user, save the credentials file, launch, and wait for
 * the automatic login to finish.
 */
package com.dalnevex.bible

import android.os.Environment
import android.widget.TextView
import com.dalnevex.bible.stubs.AndroidHost
import com.dalnevex.bible.stubs.BibleBackendStub
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Seeded users carry this boot URL. It points at the stub's /docs/ context on port 8787, so
 * loading it serves files from the stub's docRoot.
 */
const val BOOT_URL = "http://127.0.0.1:8787/docs/index.html"

/** Each test starts as a new process does: host ready, backend empty, globals blank. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() {
        AndroidHost.prepare(app)
        // The stub object and the app's globals outlive a test within one JVM, so this clears what
        // an earlier test left behind. settingsFile and docRoot are reset because some tests point
        // them elsewhere.
        BibleBackendStub.users.clear()
        BibleBackendStub.settingsFile = File("stubs/system-setting.json")
        BibleBackendStub.docRoot = File("stubs/docs")
        resetGlobals()
    }

    /**
     * Blanks the globals listed here. LoginJobsTest also calls it between two launches to act as a
     * new process, while the stub's users and the credentials file stay.
     */
    protected fun resetGlobals() {
        cachedSystemSettingValuesG = null
        userIDG = ""
        contactInfoG = ""
        deviceIDG = ""
        bootUrlG = ""
        operationStatusG = ""
        loginCountG = 0L
        subscriptionStatusG = 0
        appInstalledG = 0L
        freeTimeUseLimitBibleUsersG = 0L
    }

    /** A user record as the backend holds it, bound to this device unless [fields] say otherwise. */
    protected fun seedUser(id: String, vararg fields: Pair<String, Any>): JSONObject =
        JSONObject()
            .put("user-name", id)
            .put("contact-info", "010-0000")
            .put("device-id", AndroidHost.ANDROID_ID)
            .put("login-count", 1)
            .put("app-installed", 1)
            .put("operation-status", "active")
            .put("subscription-status", 0)
            .put("boot-url", BOOT_URL)
            .apply { fields.forEach { (key, value) -> put(key, value) } }
            .also { BibleBackendStub.users[id] = it }

    /**
     * launch sets this, and tests use it to drive lifecycle steps such as pause and resume.
     */
    protected lateinit var controller: ActivityController<MainActivity>

    protected fun launch(): MainActivity {
        // setup() runs the activity through create, start and resume, so the login flow has begun
        // when this returns. Backend results arrive later and are awaited with waitUntil.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    /**
     * Writes the credentials file in the Documents external files directory as two lines: the id,
     * then a fixed contact.
     */
    protected fun saveCredentials(id: String) =
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "bibleUserCredentials.txt").writeText("$id\n010-0000\n")

    /** A later start of a user whose credentials were saved, once its automatic login is done. */
    protected fun startLoggedIn(id: String, vararg fields: Pair<String, Any>): MainActivity {
        val user = seedUser(id, *fields)
        // Read before launch so that the check below can show the automatic login raised the count
        // by exactly one, for example from 1 to 2.
        val loginCount = user.getLong("login-count")
        saveCredentials(id)
        val activity = launch()
        // The login's last step on screen sets the title, then applies the result.
        assertTrue(waitUntil { activity.title == "Bible ($id)" })
        assertEquals(loginCount + 1, user.getLong("login-count"))
        return activity
    }

    protected fun waitUntil(done: () -> Boolean) = AndroidHost.waitUntil(done)

    /**
     * Robolectric's shadow records the last URL passed to the WebView; null means nothing has
     * loaded yet.
     */
    protected fun loadedUrl(activity: MainActivity): String? = shadowOf(activity.webView).lastLoadedUrl

    protected fun latestDialogMessage(): String? =
        ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Polls until the latest dialog's message contains the text. On failure it reports the last
     * message it saw.
     */
    protected fun awaitDialog(text: String) =
        assertTrue("no dialog with \"$text\"; latest: ${latestDialogMessage()}", waitUntil { latestDialogMessage()?.contains(text) == true })
}
