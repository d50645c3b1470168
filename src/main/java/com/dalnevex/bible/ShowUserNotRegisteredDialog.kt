/*
 * Shows a not-registered alert after clearing the pending auto-login boot URL; only its button
 * ends the app, and since the dialog stays cancelable, dismissing it another way leaves the app
 * running.
 */
package com.dalnevex.bible

import androidx.appcompat.app.AlertDialog
import kotlin.system.exitProcess

/** User not registered: show "not registered" and exit. Returns the dialog. */
internal fun MainActivity.showUserNotRegisteredDialog(normalizedUserName: String): AlertDialog {
    this.autoLoginIssuedBootUrl = null
    return AlertDialog.Builder(this)
        .setTitle("로그인 실패")
        .setMessage("$normalizedUserName 가 등록되어 있지 않습니다.")
        .setPositiveButton("오케이") { errorDialog, _ ->
            errorDialog.dismiss()
            finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(0)
        }.show()
}
