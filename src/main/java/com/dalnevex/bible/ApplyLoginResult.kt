package com.dalnevex.bible

import androidx.appcompat.app.AlertDialog

/** Apply the login result: success path, failure path. */
internal fun MainActivity.applyLoginResult(
    loginSuccess: Boolean,
    systemSettingMergeFailedForInitialSync: Boolean,
    systemSettingMergeError: String?,
    fromLoginDialog: Boolean,
    loginCountBeforeIncrement: Long,
    normalizedUserName: String,
    normalizedContactInfo: String
) {
    if (loginSuccess) {
        // If the system_setting merge failed, login must not continue.
        if (systemSettingMergeFailedForInitialSync) {
            // Cleared so the retry reloads the boot URL instead of being skipped as a duplicate.
            this.autoLoginIssuedBootUrl = null   // allow retry
            with(AlertDialog.Builder(this)
                .setTitle("로그인 실패")
                .setMessage("system_setting 동기화 실패: ${systemSettingMergeError ?: "unknown error"}")) {
                setPositiveButton("오케이") { dialog, _ ->
                    dialog.dismiss()
                }
            }.show()
            return
        }

        // Restriction: a repeat login (count > 1) from the dialog is only allowed if the device matches the stored profile.
        if (fromLoginDialog && loginCountBeforeIncrement > 1L && appInstalledG == 1L && !deviceIdMatchesStoredProfile()) {
            this.autoLoginIssuedBootUrl = null
            showReinstallNotAllowedDialogAndKillApp()
            return
        }

        if (deviceIdMatchesStoredProfile()) {
            // Success: save credentials, then show the loading screen and load the boot URL.
            writeToDocumentsFile("bibleUserCredentials.txt", normalizedUserName, normalizedContactInfo)
            // Cached before navigating so the next start can reuse it.
            saveCachedBootUrl(bootUrlG)
            val desiredBoot = builtBootUrlWithUserId(bootUrlG, userIDG)
            println("Login successful. Loading URL: $desiredBoot")
            // True only when auto-login already issued this exact URL, e.g. both equal the boot
            // URL built with userIDG.
            val skipDuplicateBootLoad = this.autoLoginIssuedBootUrl != null && autoLoginIssuedBootUrl == desiredBoot
            // Cleared after comparing, so the skip happens at most once per issued URL.
            autoLoginIssuedBootUrl = null
            // A dialog login always reloads, even if the URL matches.
            if (!fromLoginDialog && skipDuplicateBootLoad) {
                // The same boot URL was already loaded; avoid a duplicate navigation.
            } else {
                prepareBootScreenLoadingOverlay()
                loadUrlWithParameter(bootUrlG, userIDG)
            }
            // Dismissed on both the load and the skip branch.
            loginDialog?.dismiss()
        } else {
            this.autoLoginIssuedBootUrl = null
            // Stored profile does not match this device
            if (canShowUiDialog()) {
                AlertDialog.Builder(this)
                    .setTitle("로그인 실패")
                    .setMessage("업체명칭/디바이스 미스매치")
                    .setCancelable(false)
                    .setPositiveButton("오케이") { dialog, _ -> dialog.dismiss() }
                    .show()
            }
            // Shown even when the error dialog is, so the user can retry.
            showLoginDialog()
        }
    } else {
        this.autoLoginIssuedBootUrl = null
        // Failure
        if (canShowUiDialog()) {
            AlertDialog.Builder(this)
                .setTitle("로그인 실패")
                .setMessage("로그인 정보 확인 실패")
                .setPositiveButton("오케이") { dialog, _ -> dialog.dismiss() }
                .show()
        }
        // Reopens the login form after any failed check.
        showLoginDialog()
    }
}
