/*
 * Keeps the signed-in user's profile and the backend's system settings in top-level mutable
 * globals, and hosts the activity that shows a boot screen over a WebView, logs in and times free
 * sessions. The backend helpers write the globals only after a call returns, and the activity
 * reads them later, so a failed call leaves the earlier values in place. Local state lives in the
 * shared preferences: the cached boot URL, two one-time flags and a per-day usage counter. Saved
 * credentials live in a text file. onCreate builds the views, then either starts the auto-login or
 * shows the login dialog. beginFreeSession starts a countdown and minute reminders, and onDestroy
 * cancels them before it cancels the coroutine scope.
 */
package com.dalnevex.bible

import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.system.exitProcess
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

// 애플리케이션 글로벌 변수
var appInstalledG: Long = 0L
@Volatile var cachedSystemSettingValuesG: SystemSettingValues? = null
private var demoRunG: Long = 0L
/**
 * Every writer in this file sets this and freeTimeUseLimitG to the same value.
 */
var freeTimeUseLimitBibleUsersG: Long = 0L
var freeTimeUseLimitG: Long = 0L
var loginCountG: Long = 0L
/**
 * 0 when the profile lacks the field or it does not parse; isSubscribed treats any value above 0
 * as subscribed.
 */
var subscriptionStatusG: Int = 0
var timeoutProgressG: Int = 0

/**
 * Sent as appVersion when a new user is created.
 */
private const val versionNo =
    "v0.90.2"

/**
 * Empty until a profile fetch or user creation fills it; the fetch falls back to the login ID when
 * the profile's user-name is blank.
 */
var userIDG: String = ""
var contactInfoG: String = ""
var deviceIDG: String = ""
var operationStatusG: String = ""
var bootUrlG: String = ""
var externalUrlG: String = ""
private var startDateG: String = ""
var freeUseTimeResetKeywdG: String = ""
var annoucement1G: String = ""
var annoucement2G: String = ""

/** last-login / start-date: yyyy-MM-ddTHH:mm (로컬 시각, 시각 분까지) */
private val bibleUserLocalDateMinuteFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

/**
 * Local time to the minute, with no seconds and no zone offset; used for both the start-date and
 * the last-login stamps.
 */
private fun formatBibleUserLocalDateTimeMinute(): String {
    return LocalDateTime.now().format(bibleUserLocalDateMinuteFormatter)
}

/** 항목이 없거나 null 이면 0. 숫자/문자열 모두 반올림해 0 이상의 Long으로 정규화 */
private fun parseFreeTimeLimitFromAny(raw: Any?): Long {
    // A missing key arrives as null and yields 0, the same as a value that does not parse.
    if (raw == null) return 0L
    // Non-string, non-number values go through toString, so a Boolean becomes "true" and fails the
    // parse, giving 0.
    val d = when (raw) {
        is Number -> raw.toDouble()
        is String -> raw.trim().toDoubleOrNull() ?: return 0L
        else -> raw.toString().trim().toDoubleOrNull() ?: return 0L
    }
    // round works half-to-even, so "12.5" gives 12 and "13.5" gives 14, while "-3" is clamped to
    // 0.
    return kotlin.math.round(d).toLong().coerceAtLeast(0L)
}

/**
 * Returns the cache when it is set; otherwise it fetches and caches, and a thrown fetch leaves the
 * cache null for the next call to retry.
 */
suspend fun getSystemSettingValues(): SystemSettingValues {
    cachedSystemSettingValuesG?.let { return it }
    val fetched = BibleBackendClient.fetchSystemSettingValues()
    cachedSystemSettingValuesG = fetched
    return fetched
}

/**
 * Returns false for a blank ID, a null item or any exception, and writes globals only on success;
 * unlike isBibleUserRegistered, it does not trim the ID.
 */
suspend fun fetchCustomerProfile(userId: String): Boolean {
    if (userId.isBlank()) {
        println("Skipping profile fetch: invalid credentials input.")
        return false
    }

    return runCatching {
        BibleBackendClient.getBibleUserItem(userId)
    }.fold(
        onSuccess = { item ->
            if (item == null) false
            else {
                appInstalledG = item.dynLong("app-installed")
                bootUrlG = item.dynStr("boot-url")
                contactInfoG = item.dynStr("contact-info")
                deviceIDG = item.dynStr("device-id")
                // The limit may come back as a number or as text, so the shared parser normalizes
                // both.
                val fl = parseFreeTimeLimitFromAny(
                    if (item.has("free-time-use-limit")) item.get("free-time-use-limit") else null,
                )
                freeTimeUseLimitG = fl
                freeTimeUseLimitBibleUsersG = fl
                demoRunG = item.dynLong("demo-run")
                loginCountG = item.dynLong("login-count")
                operationStatusG = item.dynStr("operation-status")
                startDateG = item.dynStr("start-date")
                externalUrlG = item.dynStr("external-url")
                freeUseTimeResetKeywdG = item.dynStr("free-use-time-reset-keywd")
                // 테이블/JSON 키 대소문자 차이(annoucement vs Annoucement) 대비: 먼저 실제 키를 찾는다
                var announcementKey1: String? = null
                var announcementKey2: String? = null
                // Matches keys after trimming, without regard to case; if several keys match, the
                // last one iterated wins.
                val it = item.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    if (k.trim().equals("annoucement1", ignoreCase = true)) announcementKey1 = k
                    if (k.trim().equals("annoucement2", ignoreCase = true)) announcementKey2 = k
                }
                // Reads with the key exactly as found, since the JSON lookup needs the untrimmed,
                // case-exact name.
                annoucement1G = if (announcementKey1 != null) item.dynStr(announcementKey1) else ""
                annoucement2G = if (announcementKey2 != null) item.dynStr(announcementKey2) else ""
                // A numeric status is truncated, so 1.9 gives 1; a string such as "1.0" fails
                // toIntOrNull and gives 0.
                subscriptionStatusG = when {
                    !item.has("subscription-status") || item.isNull("subscription-status") -> 0
                    else -> when (val ss = item.get("subscription-status")) {
                        is Number -> ss.toInt()
                        is String -> ss.toIntOrNull() ?: 0
                        else -> 0
                    }
                }
                // Uses the ID as passed, untrimmed, when user-name is blank.
                userIDG = item.dynStr("user-name").ifBlank { userId }
                true
            }
        },
        onFailure = {
            println("fetchCustomerProfile failed for userId=$userId: ${it.message}")
            false
        },
    )
}

/**
 * Missing, JSON null or another type gives 0; numbers truncate (2.7 gives 2); "12" parses, but
 * "12.0" gives 0.
 */
private fun JSONObject.dynLong(name: String): Long {
    if (!has(name) || isNull(name)) return 0L
    return when (val v = get(name)) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull() ?: 0L
        else -> 0L
    }
}

/**
 * Any value is stringified and trimmed, so the number 5 gives "5", and JSON null gives "".
 */
private fun JSONObject.dynStr(name: String): String {
    if (!has(name) || isNull(name)) return ""
    return get(name).toString().trim()
}

/**
 * A backend error also gives false, so a failed call looks the same as an unknown user.
 */
suspend fun isBibleUserRegistered(userId: String): Boolean {
    val uid = userId.trim()
    if (uid.isBlank()) return false
    return runCatching { BibleBackendClient.getBibleUserItem(uid) }
        .fold(
            onSuccess = { it != null },
            onFailure = { false },
        )
}

/**
 * Fields are assigned only after the backend call returns, so a failure leaves every global
 * unchanged; this path does not refresh cachedSystemSettingValuesG.
 */
suspend fun syncSystemSettingsToUser(userId: String): Result<Unit> {
    if (userId.isBlank()) {
        return Result.failure(IllegalArgumentException("userId is blank"))
    }
    return runCatching {
        val values = BibleBackendClient.syncSystemSettingsFull(userId)
        bootUrlG = values.bootUrl
        freeTimeUseLimitG = values.freeTimeUseLimit
        freeTimeUseLimitBibleUsersG = values.freeTimeUseLimit
        externalUrlG = values.externalUrl
        freeUseTimeResetKeywdG = values.freeUseTimeResetKeywd
        annoucement1G = values.annoucement1
        annoucement2G = values.annoucement2
        Unit
    }
}

/**
 * Same fields as syncSystemSettingsToUser, and the returned values also become the cache, so
 * getSystemSettingValues then skips the backend.
 */
suspend fun syncSystemSettingDiffsToBibleUsers(userId: String): Result<Unit> {
    if (userId.isBlank()) {
        return Result.failure(IllegalArgumentException("userId is blank"))
    }
    return runCatching {
        val values = BibleBackendClient.syncSettingDiffs(userId)
        bootUrlG = values.bootUrl
        externalUrlG = values.externalUrl
        freeUseTimeResetKeywdG = values.freeUseTimeResetKeywd
        freeTimeUseLimitG = values.freeTimeUseLimit
        freeTimeUseLimitBibleUsersG = values.freeTimeUseLimit
        annoucement1G = values.annoucement1
        annoucement2G = values.annoucement2
        // 받은 SystemSettings 값을 캐시해 getSystemSettingValues 에서 API 재호출 없이 사용
        cachedSystemSettingValuesG = values
        Unit
    }
}

/** 단일 API(createUserFromLoginWithSystemSettings)로 신규 사용자 기록을 생성. */
suspend fun createUserFromLoginWithSystemSettings(
    userId: String,
    contactInfo: String,
    deviceId: String,
): Result<Unit> {
    // All three inputs are trimmed, and any blank one fails before the backend is called.
    val normalizedUserId = userId.trim()
    val normalizedContactInfo = contactInfo.trim()
    val normalizedDeviceId = deviceId.trim()
    if (normalizedUserId.isBlank() || normalizedContactInfo.isBlank() || normalizedDeviceId.isBlank()) {
        return Result.failure(IllegalArgumentException("userId/contactInfo/deviceId is blank"))
    }
    return runCatching {
        // Taken once, so the stamp sent to the backend and the one kept in startDateG are
        // identical.
        val formattedStartDate = formatBibleUserLocalDateTimeMinute()
        val values = BibleBackendClient.createUserFromLoginWithSystemSettings(
            userId = normalizedUserId,
            contactInfo = normalizedContactInfo,
            deviceId = normalizedDeviceId,
            appVersion = versionNo,
            localDateTimeMinuteStamp = formattedStartDate,
        )

        // 전역 변수 반영
        userIDG = normalizedUserId
        // Reached only if creation succeeded; the new-user defaults are set locally rather than
        // read back.
        contactInfoG = normalizedContactInfo
        deviceIDG = normalizedDeviceId
        subscriptionStatusG = 0
        operationStatusG = "active"
        loginCountG = 0L
        startDateG = formattedStartDate
        appInstalledG = 1L
        demoRunG = 0L

        // The settings come from the creation response itself, which avoids a second sync call.
        bootUrlG = values.bootUrl
        freeTimeUseLimitG = values.freeTimeUseLimit
        freeTimeUseLimitBibleUsersG = values.freeTimeUseLimit
        externalUrlG = values.externalUrl
        freeUseTimeResetKeywdG = values.freeUseTimeResetKeywd
        annoucement1G = values.annoucement1
        annoucement2G = values.annoucement2
        Unit
    }
}

/**
 * Returns the backend's Boolean; a blank input or an exception gives false.
 */
suspend fun upsertUserIdentity(userId: String, contactInfo: String): Boolean {
    val normalizedUserId = userId.trim()
    val normalizedContactInfo = contactInfo.trim()
    if (normalizedUserId.isBlank() || normalizedContactInfo.isBlank()) return false

    return runCatching {
        BibleBackendClient.upsertUserIdentity(
            userId = normalizedUserId,
            contactInfo = normalizedContactInfo,
        )
    }.getOrElse {
        println("upsertUserIdentity failed: ${it.message}")
        false
    }
}

/** login-count +1 을 백엔드에 저장하고, 성공하면 메모리 값도 갱신 */
suspend fun incrementLoginCountAndPersist(userId: String): Boolean {
    // The next count is derived from the in-memory count: 4 sends 5, and memory becomes 5 only on
    // a true result, so a retry after a failure sends 5 again.
    val uid = userId.trim()
    if (uid.isBlank()) return false
    val next = loginCountG + 1L
    val ok = runCatching {
        BibleBackendClient.updateLoginCount(uid, next)
    }.getOrElse {
        println("updateLoginCount failed: ${it.message}")
        false
    }
    if (ok) loginCountG = next
    return ok
}

/**
 * Sends a minute-precision local stamp; it returns false on a blank ID or an exception and changes
 * no global.
 */
suspend fun persistLastLoginToBackend(userId: String): Boolean {
    val uid = userId.trim()
    if (uid.isBlank()) return false
    val stamp = formatBibleUserLocalDateTimeMinute()
    return runCatching {
        BibleBackendClient.updateLastLogin(uid, stamp)
    }.getOrElse {
        println("updateLastLogin failed: ${it.message}")
        false
    }
}

/**
 * Stored in the documents directory with the user ID on line one and the contact info on line two.
 */
private const val CREDENTIALS_FILE = "bibleUserCredentials.txt"
private const val KEY_CACHED_BOOT_URL = "cached_boot_url"
private const val KEY_INITIAL_SYNC_DONE = "initial_system_sync_done"
private const val KEY_FIRST_FREE_START_DONE = "first_free_start_done"
/**
 * One minute in ms; it drives the reminder spacing and the minutes part of remainingText.
 */
internal const val MINUTE_MS = 60_000L

/** The start: boot screen over the WebView, the login, and the free or unlimited sessions. */
class MainActivity : AppCompatActivity() {
    /**
     * Runs on the main thread and is cancelled in onDestroy, ending any boot or login coroutine
     * still running.
     */
    private val scope = MainScope()
    /**
     * Holds the cached boot URL, the initial-sync and first-free-start flags, and the per-day
     * usage counters.
     */
    private val prefs by lazy { getSharedPreferences("bible_main_prefs", MODE_PRIVATE) }
    /**
     * onDestroy and cancelFreeUsageReminders clear all of this handler's posts, not only the
     * reminders.
     */
    private val reminderHandler = Handler(Looper.getMainLooper())
    private lateinit var startPage: ViewGroup
    private lateinit var bootLoading: ProgressBar
    private var loginProgressDialog: AlertDialog? = null
    /**
     * False for auto-login and true for a dialog login; it is passed to applyLoginResult by the
     * welcome and sync-failure paths.
     */
    private var loginFromDialog = false

    lateinit var webView: BibleWebView
    var currentStatus = BibleWebView.Status.DONE
    /**
     * Set only when a cached boot URL exists, and it carries the userid parameter.
     */
    var autoLoginIssuedBootUrl: String? = null
    var allowStartMenuNavigationOnce = false
    var showBootLoadingIndicator = false
    var loginDialog: AlertDialog? = null
    /**
     * Raised by createProfileForAutoLogin when a saved user has no profile.
     */
    var shouldCreateUserFromSystemSettingOnNextLogin = false
    /**
     * elapsedRealtime is a monotonic clock, so changing the device clock does not shift the
     * session timing.
     */
    var activeFreeSessionStartElapsed = 0L
    var activeFreeSessionBudgetMs = 0L
    var freeUsageTimer: CountDownTimer? = null

    /**
     * "" when the platform returns null.
     */
    val androidId: String
        get() = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /**
     * The trimmed first line of the credentials file, or "" when the file is missing or empty.
     */
    val savedUserIdInCredentialsFile: String
        get() = savedCredentials().firstOrNull().orEmpty().trim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // JavaScript is on, and each finished page ends the LOADING state and hides the spinner.
        webView = BibleWebView(this).apply {
            settings.javaScriptEnabled = true
            webChromeClient = ConsoleLoggingChromeClient()
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    currentStatus = BibleWebView.Status.DONE
                    setBootLoadingVisible(false)
                }
            }
        }
        // Below the boot screen, which covers it until a session shows the web content.
        findViewById<ViewGroup>(R.id.constraintLayout)!!.addView(webView, 0)
        // startPage must be assigned before syncBootScreenModeFromLoadedUrl runs at the end of
        // setup.
        startPage = findViewById(R.id.startPage)!!
        // The spinner sits inside the boot screen, and setBootLoadingVisible decides whether it
        // shows.
        bootLoading = ProgressBar(this).also { startPage.addView(it) }
        findViewById<View>(R.id.startBtn)!!.setOnClickListener {
            // The flag is set first, or setBootLoadingVisible would keep the spinner hidden.
            showBootLoadingIndicator = true
            setBootLoadingVisible(true)
            scope.launch { runBootFlow() }
        }
        // With showWebContent false, the boot screen starts out visible.
        syncBootScreenModeFromLoadedUrl(webUrl = null, showWebContent = false)

        val saved = savedCredentials()
        // A missing file or a blank first line opens the dialog; otherwise a missing second line
        // becomes "".
        if (saved.firstOrNull().isNullOrBlank()) {
            showLoginDialog()
        } else {
            startAutoLogin(saved[0].trim(), saved.getOrElse(1) { "" }.trim())
        }
    }

    override fun onResume() {
        super.onResume()
        // Skipped before the first load, while webView.url is still null.
        webView.url?.let { shownUrl -> scope.launch { reloadIfContentChanged(shownUrl) } }
    }

    override fun onDestroy() {
        // Timer and reminders stop before the scope is cancelled, so no tick or post outlives the
        // activity.
        freeUsageTimer?.cancel()
        cancelFreeUsageReminders()
        scope.cancel()
        super.onDestroy()
    }

    /** Saved credentials: the boot URL is shown at once, then the login runs without the dialog. */
    private fun startAutoLogin(userName: String, contactInfo: String) = scope.launch {
        loginFromDialog = false
        // On the first run no URL is cached, so this is "" and autoLoginIssuedBootUrl stays unset.
        bootUrlG = prefs.getString(KEY_CACHED_BOOT_URL, "").orEmpty()
        ImmediateBootUrlLoader(this@MainActivity, userName).load()
        if (bootUrlG.isNotBlank()) {
            autoLoginIssuedBootUrl = builtBootUrlWithUserId(bootUrlG, userName)
        }
        continueLoginFlow(userName, contactInfo, fromLoginDialog = false)
    }

    // ---- WebView and boot screen ----

    fun builtBootUrlWithUserId(url: String, userId: String): String =
        Uri.parse(url).buildUpon().appendQueryParameter("userid", userId).build().toString()

    /**
     * The URL gets a userid query parameter, so "…?a=1" with "u1" becomes "…?a=1&userid=u1"; the
     * status stays LOADING until onPageFinished.
     */
    fun loadUrlWithParameter(url: String, userId: String) {
        currentStatus = BibleWebView.Status.LOADING
        loadCacheBustedUrl(builtBootUrlWithUserId(url, userId))
    }

    fun saveCachedBootUrl(url: String) {
        // Read back on the next auto-login in startAutoLogin.
        prefs.edit().putString(KEY_CACHED_BOOT_URL, url).apply()
    }

    fun prepareBootScreenLoadingOverlay() {
        showBootLoadingIndicator = true
        setBootLoadingVisible(true)
        // Forces the boot screen over the current page while the spinner shows.
        syncBootScreenModeFromLoadedUrl(webUrl = webView.url, showWebContent = false)
    }

    /** Web content shows only when asked for and a document is loaded; otherwise the boot screen. */
    fun syncBootScreenModeFromLoadedUrl(webUrl: String?, showWebContent: Boolean) {
        // Asking for web content while no URL is loaded keeps the boot screen visible.
        startPage.visibility = if (showWebContent && !webUrl.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    fun setBootLoadingVisible(visible: Boolean) {
        // Both the request and showBootLoadingIndicator must be true for the spinner to show.
        bootLoading.visibility = if (visible && showBootLoadingIndicator) View.VISIBLE else View.GONE
    }

    // ---- Sessions ----

    fun isSubscribed(): Boolean = subscriptionStatusG > 0

    fun beginUnlimitedSession() {
        // No timer or reminders: a subscribed user only has the web content revealed.
        syncBootScreenModeFromLoadedUrl(webUrl = webView.url, showWebContent = true)
    }

    /**
     * The key holds the local date, so usage starts again at 0 each day, and earlier days' keys
     * stay in prefs.
     */
    private fun usedTodayKey() = "used_ms_${LocalDate.now()}"

    fun getUsedMsToday(): Long = prefs.getLong(usedTodayKey(), 0L)

    fun addUsedMsToday(ms: Long) {
        // Adds to the stored total, so several sessions on one day accumulate.
        prefs.edit().putLong(usedTodayKey(), getUsedMsToday() + ms).apply()
    }

    fun hasCompletedFirstFreeStartAfterInstall(): Boolean = prefs.getBoolean(KEY_FIRST_FREE_START_DONE, false)

    fun markFirstFreeStartAfterInstallDone() {
        prefs.edit().putBoolean(KEY_FIRST_FREE_START_DONE, true).apply()
    }

    /**
     * For example, 125000 ms gives 2 minutes (125000 / 60000) and 5 seconds (125 % 60).
     */
    private fun remainingText(ms: Long) = "${ms / MINUTE_MS}분 ${ms / 1000 % 60}초"

    fun showPreStartFreeUsageDialog(remainingMs: Long, onStart: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("무료 사용")
            .setMessage("오늘 남은 무료 사용 시간은 ${remainingText(remainingMs)} 입니다.")
            .setPositiveButton("시작") { dialog, _ ->
                dialog.dismiss()
                // Runs only on the positive button; cancelling starts nothing.
                onStart()
            }
            .setNegativeButton("취소", null)
            .show()
    }

    fun beginFreeSession(remainingMs: Long) {
        activeFreeSessionStartElapsed = SystemClock.elapsedRealtime()
        activeFreeSessionBudgetMs = remainingMs
        // The countdown receives the activity and the whole budget, and it is kept so onDestroy
        // can cancel it.
        freeUsageTimer = FreeSessionCountDownTimer(remainingMs, this).start()
        scheduleFreeUsageReminder(remainingMs)
        syncBootScreenModeFromLoadedUrl(webUrl = webView.url, showWebContent = true)
    }

    /** One reminder a minute while the session runs, each with the time then left. */
    private fun scheduleFreeUsageReminder(remainingMs: Long) {
        // With 180000 ms left, reminders show 120000 and then 60000, and the chain stops there; a
        // budget of one minute or less gets no reminder.
        if (remainingMs <= MINUTE_MS) return
        reminderHandler.postDelayed({
            showFreeUsageMinuteReminder(remainingMs - MINUTE_MS)
            scheduleFreeUsageReminder(remainingMs - MINUTE_MS)
        }, MINUTE_MS)
    }

    fun cancelFreeUsageReminders() {
        // Clears every pending post on this handler.
        reminderHandler.removeCallbacksAndMessages(null)
    }

    fun showRemainingTimeToast(remaining: Long) {
        Toast.makeText(this, "남은 무료 사용 시간: ${remainingText(remaining)}", Toast.LENGTH_SHORT).show()
    }

    fun endSessionAndReturnToBoot() {
        // Only switches the view back; the timer and reminders keep running unless cancelled
        // elsewhere.
        syncBootScreenModeFromLoadedUrl(webUrl = webView.url, showWebContent = false)
    }

    fun showDailyLimitReachedDialog() {
        AlertDialog.Builder(this)
            .setTitle("무료 사용")
            .setMessage("오늘의 무료 사용 시간을 모두 사용했습니다.")
            .setPositiveButton("오케이") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    // ---- Login ----

    fun buildAnnouncementText(): String {
        // Cached settings win over the globals, and blank entries are dropped, so "" and "B" give
        // just "B".
        val settings = cachedSystemSettingValuesG
        return listOf(settings?.annoucement1 ?: annoucement1G, settings?.annoucement2 ?: annoucement2G)
            .filter { it.isNotBlank() }
            .joinToString("\n")
    }

    fun showLoginDialog() {
        // Prevents a second dialog stacking on one already shown.
        if (loginDialog?.isShowing == true) return
        val helpText = TextView(this)
        val userIdInput = EditText(this).apply { hint = "유저 ID" }
        val contactInfoInput = EditText(this).apply { hint = "연락처" }
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(helpText)
            addView(userIdInput)
            addView(contactInfoInput)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("로그인")
            .setView(form)
            .setCancelable(false)
            .setPositiveButton("로그인", null)
            .show()
        // dismiss() in completeLoginDialog leaves this reference set; the isShowing check handles
        // that.
        loginDialog = dialog
        // Set after show() so the dialog stays open while the login runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Both fields are only trimmed here, and any validation is left to the login flow.
            val userName = userIdInput.text.toString().trim()
            val contactInfo = contactInfoInput.text.toString().trim()
            loginFromDialog = true
            scope.launch {
                // The finally block hides the progress step even when the login throws or the
                // scope is cancelled.
                showLoginProgressStep()
                try {
                    continueLoginFlow(userName, contactInfo, fromLoginDialog = true)
                } finally {
                    hideLoginProgressStep()
                }
            }
        }
        // The help text is filled in after the dialog is already on screen.
        scope.launch { updateLoginHelpText(dialog, helpText) }
    }

    fun showLoginProgressDialog() {
        // Not cancelable, so only hideLoginProgressDialog removes it.
        loginProgressDialog = AlertDialog.Builder(this)
            .setMessage("확인 중...")
            .setCancelable(false)
            .show()
    }

    fun hideLoginProgressDialog() {
        loginProgressDialog?.dismiss()
        loginProgressDialog = null
    }

    fun completeLoginDialog() {
        loginDialog?.dismiss()
    }

    fun notifyLoginDone() {
        println("Login from the dialog done for userId=$userIDG")
    }

    /**
     * Dialogs must not be shown once the activity is finishing or destroyed.
     */
    fun canShowUiDialog(): Boolean = !isFinishing && !isDestroyed

    /**
     * Falls back to internal storage when external storage is unavailable, so the credentials
     * file's location depends on it.
     */
    private fun documentsDir(): File = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) ?: filesDir

    /** The user ID on the first line, the contact info on the second. */
    fun writeToDocumentsFile(name: String, userName: String, contactInfo: String) {
        // Overwrites any existing file.
        File(documentsDir(), name).writeText("$userName\n$contactInfo\n")
    }

    private fun savedCredentials(): List<String> =
        File(documentsDir(), CREDENTIALS_FILE).takeIf { it.exists() }?.readLines().orEmpty()

    fun needsInitialSystemSync(): Boolean = !prefs.getBoolean(KEY_INITIAL_SYNC_DONE, false)

    fun markInitialSystemSyncDone() {
        prefs.edit().putBoolean(KEY_INITIAL_SYNC_DONE, true).apply()
    }

    /**
     * Compares the profile's device ID with the trimmed ANDROID_ID; a blank stored ID does not
     * match a real one.
     */
    fun deviceIdMatchesStoredProfile(): Boolean = deviceIDG == androidId.trim()

    fun reportBindingCheckFailure() {
        showLoginFailedDialog()
    }

    fun showRegistrationState(isRegistered: Boolean, userId: String, message: String) {
        showLoginFailureOrLockedDialog(isRegistered, userId, message)
    }

    fun handleDeviceMismatch() {
        showDeviceAlreadyRegisteredDialog()
    }

    /** The login form comes back under the failure, so the login can be retried. */
    fun reportIdentitySaveFailure(result: Result<*>) {
        // The form is shown first, so the failure dialog appears on top of it.
        showLoginDialog()
        showIdentitySaveFailedDialog(result)
    }

    fun reportInitialSystemSyncFailure(error: String?) {
        // Reports through applyLoginResult with the stored user ID, contact info and login count.
        applyLoginResult(true, true, error, loginFromDialog, loginCountG, userIDG, contactInfoG)
    }

    fun showWelcomeForNewUser(userName: String, contactInfo: String) {
        Toast.makeText(this, "$userName 님 환영합니다.", Toast.LENGTH_SHORT).show()
        // The login count was raised by one on this login.
        applyLoginResult(true, false, null, loginFromDialog, loginCountG - 1, userName, contactInfo)
    }

    fun showWelcomeBackForExistingUser(userName: String) {
        Toast.makeText(this, "$userName 님 다시 오신 것을 환영합니다.", Toast.LENGTH_SHORT).show()
        applyLoginResult(true, false, null, loginFromDialog, loginCountG, userName, contactInfoG)
    }

    /** A saved user without a profile: the next login creates it. */
    fun createProfileForAutoLogin(userName: String) {
        // Only the flag and the dialog change here; no backend call is made.
        println("No profile for saved user $userName: it is created on the next login.")
        shouldCreateUserFromSystemSettingOnNextLogin = true
        showLoginDialog()
    }

    fun setLoginUiState(stableId: String) {
        // The window title shows the app name with the ID in parentheses.
        title = "${getString(R.string.app_name)} ($stableId)"
    }

    /**
     * Not cancelable, so exactly one button calls back: OK with false and Cancel with true.
     */
    fun showStaleLoginIfNeeded(userName: String, onResult: (isCancelled: Boolean) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("로그인")
            .setMessage("$userName 의 이전 로그인으로 계속하시겠습니까?")
            .setCancelable(false)
            .setPositiveButton("오케이") { _, _ -> onResult(false) }
            .setNegativeButton("취소") { _, _ -> onResult(true) }
            .show()
    }

    fun showReinstallNotAllowedDialogAndKillApp() {
        AlertDialog.Builder(this)
            .setTitle("로그인 제한")
            .setMessage("앱을 다시 설치한 디바이스에서는 로그인할 수 없습니다.")
            .setCancelable(false)
            .setPositiveButton("오케이") { dialog, _ ->
                dialog.dismiss()
                // The tasks are finished, then the process is killed and exitProcess ends it, so
                // nothing after the click runs.
                finishAffinity()
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(0)
            }
            .show()
    }
}
