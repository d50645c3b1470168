/*
 * The start command (README): the app as Android starts it, under Robolectric, BibleApplication then
 * MainActivity, against the backend replacement. With -Dlogin.user=ID -Dlogin.contact=INFO it also logs
 * in from the dialog, as a user would, and prints what the backend then holds for that user.
 */
package com.dalnevex.bible.stubs

import android.widget.TextView
import com.dalnevex.bible.MainActivity
import com.dalnevex.bible.cachedSystemSettingValuesG
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        AndroidHost.prepare(app)
        println("${app.javaClass.simpleName} started")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("${activity.javaClass.simpleName} shows the boot screen with its Start button")
        AndroidHost.waitUntil { activity.loginDialog?.isShowing == true && cachedSystemSettingValuesG != null }
        println("Login dialog asks for user ID and contact info; help text:\n${activity.buildAnnouncementText()}")

        val userId = System.getProperty("login.user") ?: return
        AndroidHost.submitLoginDialog(activity, userId, System.getProperty("login.contact").orEmpty())
        AndroidHost.waitUntil { shadowOf(activity.webView).lastLoadedUrl != null }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            ?.let { println("Dialog: ${it.findViewById<TextView>(android.R.id.message)?.text}") }
        println("WebView loaded: ${shadowOf(activity.webView).lastLoadedUrl}")
        println("Backend record of $userId: ${BibleBackendStub.users[userId]?.toString(2)}")
    }
}
