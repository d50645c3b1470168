/*
 * Runs the login sequence as a suspend extension on MainActivity. It stores the entered ID and
 * contact info, refuses devices already bound to another ID, and then decides whether to create
 * the user, update the identity or require an existing profile. After that it merges system
 * settings, updates the login counters and shows the matching welcome UI. Work that touches the UI
 * switches to Dispatchers.Main and the settings merge runs on Dispatchers.IO. The finally block
 * sends notifyLoginDone for dialog logins after early returns and thrown exceptions as well as at
 * the normal end.
 */
package com.dalnevex.bible

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * fromLoginDialog separates dialog logins, which may create or update the user, from automatic
 * logins, which continue only when a customer profile already exists.
 */
internal suspend fun MainActivity.continueLoginFlow(
    normalizedUserName: String,
    normalizedContactInfo: String,
    fromLoginDialog: Boolean
) {
    try {
        // The globals are set before any check, so they hold the entered values even when the flow
        // returns early below.
        userIDG = normalizedUserName
        contactInfoG = normalizedContactInfo
        var isNewUserFlow = false
        // This is a local copy of the persisted flag, so the profile check can cancel or request
        // creation without touching the stored flag, which is cleared only after a successful
        // save.
        var shouldCreateUserOnThisLogin = shouldCreateUserFromSystemSettingOnNextLogin

        // Guard: prevent the same Android device from binding multiple user IDs.
        val boundUserIds = try {
            // If the lookup fails, the whole login is aborted rather than continuing without the
            // binding check.
            BibleBackendClient.findBoundUserIdsByDeviceId(androidId.trim())
        } catch (exception: Throwable) {
            println("Device binding check failed: ${exception.message}")
            withContext(Dispatchers.Main) {
                reportBindingCheckFailure()
            }
            return
        }

        // The comparison ignores case and uses Locale.ROOT. For example, if "abc" is bound and
        // "ABC" is entered, nothing differs and the login continues. If "ABC" and "XYZ" are bound,
        // "XYZ" is found and the login stops.
        val enteredUserIdUpper = normalizedUserName.toUpperCase(Locale.ROOT)
        val boundDifferentUserId = boundUserIds.firstOrNull {
            it.toUpperCase(Locale.ROOT) != enteredUserIdUpper
        }
        if (boundDifferentUserId != null) {
            val enteredUserRegistered = isBibleUserRegistered(normalizedUserName)
            // The message lists every bound ID, including one that matches the entered user.
            val userIdsOnDevice = boundUserIds.joinToString(", ")
            withContext(Dispatchers.Main) {
                showRegistrationState(
                    isRegistered = enteredUserRegistered,
                    userId = normalizedUserName,
                    message = userIdsOnDevice
                )
            }
            return
        }

        // Check first whether a customer profile already exists for this user.
        val shouldRunInitialLoginProfileCheck = shouldCreateUserOnThisLogin || (fromLoginDialog && savedUserIdInCredentialsFile.isBlank())
        if (shouldRunInitialLoginProfileCheck) {
            val profileExists = try {
                fetchCustomerProfile(normalizedUserName)
            } catch (exception: Throwable) {
                println("Initial-login existing profile check failed: ${exception.message}")
                false
            }

            if (profileExists) {
                // The profile already exists, so creation is cancelled and isNewUserFlow skips the
                // second lookup further down.
                shouldCreateUserOnThisLogin = false
                isNewUserFlow = true

                val isSameDevice = deviceIdMatchesStoredProfile()

                // When appInstalledG equals 1 and the stored device differs, the login ends in
                // handleDeviceMismatch.
                if (appInstalledG == 1L && !isSameDevice) {
                    withContext(Dispatchers.Main) {
                        handleDeviceMismatch()
                    }
                    return
                }
            } else if (fromLoginDialog && savedUserIdInCredentialsFile.isBlank()) {
                shouldCreateUserOnThisLogin = true
            }
        }
        // Automatic logins only continue when a customer profile already exists for this user.
        if (!fromLoginDialog && !shouldCreateUserFromSystemSettingOnNextLogin) {
            val profileExists = try {
                fetchCustomerProfile(normalizedUserName)
            } catch (exception: Throwable) {
                println("Auto-login profile check failed: ${exception.message}")
                false
            }

            if (!profileExists) {
                withContext(Dispatchers.Main) {
                    createProfileForAutoLogin(normalizedUserName)
                }
                return
            }

            isNewUserFlow = true
        }

        if (fromLoginDialog && shouldCreateUserOnThisLogin) {
            // The dialog is completed before the user record is created. A later save failure is
            // reported separately by reportIdentitySaveFailure.
            withContext(Dispatchers.Main) {
                completeLoginDialog()
            }
        }
        // There are three branches: create the user, do nothing for automatic logins, or upsert
        // the identity for dialog logins. The boolean from the upsert becomes a Result so a single
        // failure check covers all three.
        val userSaveResult = if (shouldCreateUserOnThisLogin) {
            createUserFromLoginWithSystemSettings(
                userId = normalizedUserName,
                contactInfo = normalizedContactInfo,
                deviceId = androidId
            )
        } else if (!fromLoginDialog) {
            Result.success(Unit)
        } else {
            val updateResult = upsertUserIdentity(
                userId = normalizedUserName,
                contactInfo = normalizedContactInfo
            )
            if (updateResult) {
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException("Failed to save user identity"))
            }
        }

        if (userSaveResult.isFailure) {
            withContext(Dispatchers.Main) {
                reportIdentitySaveFailure(userSaveResult)
            }
            return
        }

        if (shouldCreateUserOnThisLogin) {
            isNewUserFlow = true
            markInitialSystemSyncDone()
        }
        // Cleared only after the save succeeded. A failed save returns above with the flag still
        // set, so the next login tries to create the user again.
        shouldCreateUserFromSystemSettingOnNextLogin = false

        // Skip the profile lookup when the profile is already known to exist.
        val isNewProfile = if (isNewUserFlow) {
            true
        } else {
            try {
                fetchCustomerProfile(normalizedUserName)
            } catch (exception: Throwable) {
                println("fetchCustomerProfile failed: ${exception.message}")
                false
            }
        }

        var systemSettingMergeFailedForInitialSync = false
        var systemSettingMergeError: String? = null
        // Read before the increment below. The check below compares against 1, the count as
        // it stood before this login.
        val loginCountBeforeIncrement = loginCountG
        if (isNewProfile) {
            val mergeResult = withContext(Dispatchers.IO) {
                syncSystemSettingDiffsToBibleUsers(normalizedUserName)
            }
            val systemSyncException = mergeResult.exceptionOrNull()
            if (systemSyncException != null) {
                println("syncSystemSettingDiffsToBibleUsers failed: ${systemSyncException.message}")
                // A merge failure blocks the login only while the initial sync is still pending.
                // Otherwise it is just logged.
                if (needsInitialSystemSync()) {
                    systemSettingMergeFailedForInitialSync = true
                    systemSettingMergeError = systemSyncException.message
                }
            }

            if (needsInitialSystemSync() && mergeResult.isSuccess) {
                markInitialSystemSyncDone()
            }

            // Failures in the counter and last-login updates are logged but do not stop the login.
            if (!systemSettingMergeFailedForInitialSync) {
                val loginCountPersistOk = incrementLoginCountAndPersist(normalizedUserName)
                if (!loginCountPersistOk) {
                    println("incrementLoginCountAndPersist failed for userId=$normalizedUserName")
                }

                val lastLoginOk = persistLastLoginToBackend(normalizedUserName)
                if (!lastLoginOk) {
                    println("persistLastLoginToBackend failed for userId=$normalizedUserName")
                }
            }
        }

        withContext(Dispatchers.Main) {
            if (systemSettingMergeFailedForInitialSync) {
                reportInitialSystemSyncFailure(systemSettingMergeError)
                // This leaves only the withContext block. The finally block still runs afterwards.
                return@withContext
            }

            setLoginUiState(stableId = normalizedUserName)
            when {
                isNewProfile -> showWelcomeForNewUser(normalizedUserName, normalizedContactInfo)
                else -> {
                    // For example, a count of 1 before this login goes through the stale-login
                    // prompt, while a count of 3 shows the welcome-back screen directly.
                    if (loginCountBeforeIncrement == 1L) {
                        showStaleLoginIfNeeded(normalizedUserName) { isCancelled ->
                            if (isCancelled) {
                                // Cancelling the stale-login prompt marks the web view status DONE
                                // and resets the timeout progress instead of welcoming the user.
                                currentStatus = BibleWebView.Status.DONE
                                timeoutProgressG = 0
                            } else {
                                showWelcomeBackForExistingUser(normalizedUserName)
                            }
                        }
                    } else {
                        showWelcomeBackForExistingUser(normalizedUserName)
                    }
                }
            }
        }
    } finally {
        // Only dialog logins are notified, whichever return or exception ended the flow.
        if (fromLoginDialog) {
            withContext(Dispatchers.Main) {
                notifyLoginDone()
            }
        }
    }
}
