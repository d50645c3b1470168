/*
 * Refreshes system settings while ignoring failures, then on the main thread rebuilds the help
 * text only if the dialog is still showing.
 */
package com.dalnevex.bible

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.updateLoginHelpText(dialog: AlertDialog, helpText: TextView) {
    runCatching {
        getSystemSettingValues()
    }

    withContext(Dispatchers.Main) {
        if (dialog.isShowing) {
            helpText.text = buildAnnouncementText()
        }
    }
}
