/*
 * Stand-in for what an Android device gives the app and the JVM under Robolectric lacks, set up once by
 * the start (StartApp) and the tests: the PATCH method that Android's HttpURLConnection accepts, the
 * device's ANDROID_ID, and the backend replacement (BibleBackendStub) running. Also the few steps a
 * user takes on the screen: waiting for the app, filling in and sending the login dialog.
 */
package com.dalnevex.bible.stubs

import android.content.Context
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dalnevex.bible.MainActivity
import java.net.HttpURLConnection
import org.robolectric.Shadows.shadowOf

object AndroidHost {
    /**
     * Every run reports this same ANDROID_ID, while on real devices the value differs from one
     * device to another.
     */
    const val ANDROID_ID = "5f3c9a7e21b04d68"

    fun prepare(context: Context) {
        allowPatch()
        BibleBackendStub.start()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, ANDROID_ID)
    }

    /** Adds PATCH to the JVM's list of HTTP methods (java.net.HttpURLConnection.methods). */
    @Suppress("UNCHECKED_CAST")
    private fun allowPatch() {
        val theUnsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = theUnsafe.get(null) as sun.misc.Unsafe
        val field = HttpURLConnection::class.java.getDeclaredField("methods")
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        val methods = unsafe.getObject(base, offset) as Array<String>
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
    }

    /** Runs the main looper, while the IO threads work, until [done] or 15 s have passed. */
    fun waitUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** This view and every view under it. */
    fun View.descendants(): List<View> =
        listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).descendants() } else emptyList()

    /** Types the user ID and contact info into the login dialog and presses its button. */
    fun submitLoginDialog(activity: MainActivity, userId: String, contactInfo: String) {
        waitUntil { activity.loginDialog?.isShowing == true }
        val dialog = activity.loginDialog!!
        val (userIdInput, contactInfoInput) = dialog.window!!.decorView.descendants().filterIsInstance<EditText>()
        userIdInput.setText(userId)
        contactInfoInput.setText(contactInfo)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }
}
