/*
 * Builds one of two modal alerts, chosen by enteredUserRegistered, after clearing the pending
 * auto-login boot URL; in either case the confirm button closes every activity in the task and
 * then ends the process.
 */
package com.dalnevex.bible

import androidx.appcompat.app.AlertDialog
import kotlin.system.exitProcess

/** Login failed: show "not registered" or locked (used on another device), then exit. Returns the dialog. */
internal fun MainActivity.showLoginFailureOrLockedDialog(
    enteredUserRegistered: Boolean,
    normalizedUserName: String,
    userIdsOnDevice: String
): AlertDialog {
    this.autoLoginIssuedBootUrl = null
    if (!enteredUserRegistered) {
        return with(AlertDialog.Builder(this)
            .setTitle("로그인 실패")
            .setMessage("$normalizedUserName 가 등록되어 있지 않습니다.\n\n이 디바이스에는 $userIdsOnDevice 가 이미 등록 되어 있습니다.")) {
            setPositiveButton("오케이") { dialog, _ ->
                dialog.dismiss()
                finishAffinity()
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(0)
            }
        }.show()
    } else {
        return with(AlertDialog.Builder(this)
            .setTitle("로그인 제한")
            .setMessage("유저 ID \"$normalizedUserName\"은(는) 이미 다른 디바이스에서 사용되고 있습니다.")) {
            setPositiveButton("오케이") { dialog, _ ->
                dialog.dismiss()
                finishAffinity()
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(0)
            }
            // Only the locked variant is non-cancelable; the unregistered alert can still be
            // closed with back or an outside tap, which dismisses it without exiting the app.
            setCancelable(false)
        }.show()
    }
}
