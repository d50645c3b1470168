package com.dalnevex.bible

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

// 애플리케이션 글로벌 변수
var appInstalledG: Long = 0L
@Volatile var cachedSystemSettingValuesG: SystemSettingValues? = null
private var demoRunG: Long = 0L
var freeTimeUseLimitBibleUsersG: Long = 0L
var freeTimeUseLimitG: Long = 0L
var loginCountG: Long = 0L
var subscriptionStatusG: Int = 0

private const val versionNo =
    "v0.90.2"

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

private fun formatBibleUserLocalDateTimeMinute(): String {
    return LocalDateTime.now().format(bibleUserLocalDateMinuteFormatter)
}

/** 항목이 없거나 null 이면 0. 숫자/문자열 모두 반올림해 0 이상의 Long으로 정규화 */
private fun parseFreeTimeLimitFromAny(raw: Any?): Long {
    if (raw == null) return 0L
    val d = when (raw) {
        is Number -> raw.toDouble()
        is String -> raw.trim().toDoubleOrNull() ?: return 0L
        else -> raw.toString().trim().toDoubleOrNull() ?: return 0L
    }
    // Rounds half up and clamps at zero, e.g. 2.5 becomes 3, "  7.4 " becomes 7 and -3 becomes 0.
    // A non-numeric string yields 0 instead of throwing.
    return kotlin.math.round(d).toLong().coerceAtLeast(0L)
}

suspend fun getSystemSettingValues(): SystemSettingValues {
    // Only the first successful fetch is stored. Later calls never hit the backend unless
    // something resets this cache, and two concurrent first callers may both fetch.
    cachedSystemSettingValuesG?.let { return it }
    val fetched = BibleBackendClient.fetchSystemSettingValues()
    cachedSystemSettingValuesG = fetched
    return fetched
}

suspend fun fetchCustomerProfile(userId: String): Boolean {
    if (userId.isBlank()) {
        println("Skipping profile fetch: invalid credentials input.")
        return false
    }

    // Network or parse errors are logged and turned into false, so callers cannot tell an unknown
    // user (null item) from a failed request.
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
                val fl = parseFreeTimeLimitFromAny(
                    if (item.has("free-time-use-limit")) item.get("free-time-use-limit") else null,
                )
                // Both limit globals always receive the same value. Every sync path below keeps
                // them equal.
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
                // Keys are matched after trimming and without regard to case, so a backend field
                // spelled "Annoucement1" or padded with spaces still fills the global. If several
                // keys match, the last one returned by the iterator wins.
                val it = item.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    if (k.trim().equals("annoucement1", ignoreCase = true)) announcementKey1 = k
                    if (k.trim().equals("annoucement2", ignoreCase = true)) announcementKey2 = k
                }
                annoucement1G = if (announcementKey1 != null) item.dynStr(announcementKey1) else ""
                annoucement2G = if (announcementKey2 != null) item.dynStr(announcementKey2) else ""
                subscriptionStatusG = when {
                    // A missing key, JSON null, or a non-integer string all map to 0, the same
                    // status a newly created user is given.
                    !item.has("subscription-status") || item.isNull("subscription-status") -> 0
                    else -> when (val ss = item.get("subscription-status")) {
                        is Number -> ss.toInt()
                        is String -> ss.toIntOrNull() ?: 0
                        else -> 0
                    }
                }
                // A missing or blank "user-name" falls back to the id used for the lookup, so
                // userIDG is never left empty after a successful fetch.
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

private fun JSONObject.dynLong(name: String): Long {
    // Absent or JSON null values read as 0. A string such as "12" is parsed, and a non-integer
    // string gives 0.
    if (!has(name) || isNull(name)) return 0L
    return when (val v = get(name)) {
        is Number -> v.toLong()
        is String -> v.toLongOrNull() ?: 0L
        else -> 0L
    }
}

private fun JSONObject.dynStr(name: String): String {
    // Absent or JSON null values read as "". Any other value is stringified and trimmed, so
    // numbers become their text form.
    if (!has(name) || isNull(name)) return ""
    return get(name).toString().trim()
}

suspend fun isBibleUserRegistered(userId: String): Boolean {
    val uid = userId.trim()
    // The id is trimmed before lookup. Any backend failure reports the user as not registered.
    if (uid.isBlank()) return false
    return runCatching { BibleBackendClient.getBibleUserItem(uid) }
        .fold(
            onSuccess = { it != null },
            onFailure = { false },
        )
}

suspend fun syncSystemSettingsToUser(userId: String): Result<Unit> {
    if (userId.isBlank()) {
        // A blank id fails fast with IllegalArgumentException, without calling the backend.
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
    val normalizedUserId = userId.trim()
    val normalizedContactInfo = contactInfo.trim()
    val normalizedDeviceId = deviceId.trim()
    if (normalizedUserId.isBlank() || normalizedContactInfo.isBlank() || normalizedDeviceId.isBlank()) {
        return Result.failure(IllegalArgumentException("userId/contactInfo/deviceId is blank"))
    }
    return runCatching {
        // The start date is taken once so the value sent to the backend and the one stored in
        // startDateG are identical, e.g. "2024-03-05T09:07".
        val formattedStartDate = formatBibleUserLocalDateTimeMinute()
        val values = BibleBackendClient.createUserFromLoginWithSystemSettings(
            userId = normalizedUserId,
            contactInfo = normalizedContactInfo,
            deviceId = normalizedDeviceId,
            appVersion = versionNo,
            startDate = formattedStartDate,
        )

        // 전역 변수 반영
        userIDG = normalizedUserId
        contactInfoG = normalizedContactInfo
        deviceIDG = normalizedDeviceId
        subscriptionStatusG = 0
        operationStatusG = "active"
        loginCountG = 0L
        startDateG = formattedStartDate
        // A new user is recorded as installed, active, with zero logins, no demo run and
        // subscription status 0.
        appInstalledG = 1L
        demoRunG = 0L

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
        // Exceptions are logged and reported as false, just like a backend refusal.
        println("upsertUserIdentity failed: ${it.message}")
        false
    }
}

/** login-count +1 을 백엔드에 저장하고, 성공하면 메모리 값도 갱신 */
suspend fun incrementLoginCountAndPersist(userId: String): Boolean {
    val uid = userId.trim()
    if (uid.isBlank()) return false
    // The next value comes from the in-memory count, so it is only correct if fetchCustomerProfile
    // or user creation ran first. The global changes only after the backend reports success, so a
    // failed write leaves the count unchanged.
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

suspend fun persistLastLoginToBackend(userId: String): Boolean {
    val uid = userId.trim()
    if (uid.isBlank()) return false
    // Local wall-clock time at minute precision, with no zone offset. It is the same format used
    // for start-date.
    val stamp = formatBibleUserLocalDateTimeMinute()
    return runCatching {
        BibleBackendClient.updateLastLogin(uid, stamp)
    }.getOrElse {
        println("updateLastLogin failed: ${it.message}")
        false
    }
}
