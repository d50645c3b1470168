package com.dalnevex.bible

import androidx.appcompat.app.AlertDialog
import kotlin.system.exitProcess

/** User ID already registered on another device: show locked dialog, then exit. Returns the dialog. */
internal fun MainActivity.showDeviceAlreadyRegisteredDialog(): AlertDialog {
    // Cleared so a retry is not treated as a duplicate boot load.
    this.autoLoginIssuedBootUrl = null
    return with(AlertDialog.Builder(this)
        .setTitle("로그인 제한")
        .setMessage("이 유저 ID는 이미 다른 디바이스에 등록되어 있습니다.")) {
        setPositiveButton("오케이") { dialog, _ ->
            dialog.dismiss()
            // Activities finish before the process is killed so none is restored.
            finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(0)
        }
        // Not cancellable, so the only way out is the button that kills the app.
        setCancelable(false)
    }.show()
}
