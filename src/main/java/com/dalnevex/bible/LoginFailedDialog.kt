/*
 * Clears the pending auto-login boot URL, then shows and returns a one-button dialog reporting
 * that device user verification failed.
 */
package com.dalnevex.bible

fun MainActivity.showLoginFailedDialog(): androidx.appcompat.app.AlertDialog {
    autoLoginIssuedBootUrl = null
    return androidx.appcompat.app.AlertDialog.Builder(this)
        .setTitle("로그인 실패")
        .setMessage("디바이스 사용자 확인 실패")
        .setPositiveButton("오케이") { dialog, _ ->
            dialog.dismiss()
        }
        .show()
}
