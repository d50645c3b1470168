package com.dalnevex.bible

import androidx.appcompat.app.AlertDialog

/** Saving the user information failed: show message. Returns the dialog. */
internal fun MainActivity.showIdentitySaveFailedDialog(identitySaveResult: Result<*>): AlertDialog {
    // The app keeps running here, so the cleared URL lets login be retried.
    this.autoLoginIssuedBootUrl = null
    return AlertDialog.Builder(this)
        .setTitle("로그인 실패")
        .setMessage("사용자 정보를 저장하지 못했습니다. ${identitySaveResult.exceptionOrNull()?.message}")
        .setPositiveButton("오케이") { dialog, _ ->
            dialog.dismiss()
        }
        .show()
}
