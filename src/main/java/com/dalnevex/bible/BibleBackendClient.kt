/*
 * A singleton client that exchanges JSON with a backend for user records and system settings,
 * using HttpURLConnection on the IO dispatcher. init must run before any request, because the base
 * URL and the optional API key are read from string resources on every call. Each public method
 * opens one connection through openConnection, reads the status and body through readResponseText,
 * parses the body with org.json and disconnects in a finally block. The settings and device-lookup
 * calls throw on a non-2xx status, getBibleUserItem returns null, and the PATCH-based updates
 * return false.
 */
package com.dalnevex.bible

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * REST client for the Bible backend server.
 */
object BibleBackendClient {

    /**
     * Volatile so that a context stored on one thread is seen by the IO-dispatcher threads that
     * read it in requireContext.
     */
    @Volatile
    private var appContext: Context? = null

    /**
     * Only the first call stores anything, and later calls are ignored. The application context is
     * kept instead of the caller's, so a short-lived component is never retained.
     */
    fun init(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
        }
    }

    /**
     * Throws IllegalStateException through error() if init has not stored a context yet.
     */
    private fun requireContext(): Context =
        appContext ?: error("BibleBackendClient.init() was not called (check android:name for BibleApplication)")

    /**
     * Trailing slashes are stripped because every path starts with "/", so "base/" plus
     * "/api/system-setting" still gives a single slash.
     */
    private fun getBaseUrl(): String =
        requireContext().getString(R.string.bible_backend_base_url).trimEnd('/')

    /**
     * With no allowed characters, "/" is escaped too, so an id like "a/b" becomes the single
     * segment "a%2Fb" instead of two path levels.
     */
    private fun pathSeg(s: String): String = Uri.encode(s, null)

    private fun openConnection(
        path: String,
        method: String,
        jsonBody: String? = null,
    ): HttpURLConnection {
        val url = URL(getBaseUrl() + path)
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 25_000
            readTimeout = 60_000
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            // The X-API-Key header is sent only when the resource is non-blank after trimming.
            val k = requireContext().getString(R.string.bible_backend_api_key).trim()
            if (k.isNotEmpty()) {
                setRequestProperty("X-API-Key", k)
            }
            // This block must come after the timeouts and headers. Writing to outputStream starts
            // the request, and request properties cannot be set after that point.
            if (jsonBody != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
            }
        }
    }

    private fun readResponseText(conn: HttpURLConnection): String {
        // Reading responseCode completes the request if needed, and the status decides which
        // stream holds the body.
        val code = conn.responseCode
        // Non-2xx responses are read from errorStream. If it is null (no error body), the text is
        // empty, so the caller still sees the status code.
        val stream = (if (code in 200..299) conn.inputStream else conn.errorStream) ?: return ""
        // The whole body is read into memory as UTF-8 text.
        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
    }

    /** 숫자 또는 숫자 문자열을 반올림해 0 이상의 Long으로 읽고, 없거나 읽을 수 없으면 [fallback] */
    private fun JSONObject.optLongFlexible(name: String, fallback: Long = 0L): Long {
        // A missing key and an explicit JSON null both give the fallback.
        if (!has(name) || isNull(name)) return fallback
        // For example, 12.6 becomes 13, the string "-3" becomes 0, and "abc" or a boolean gives
        // the fallback.
        return when (val o = get(name)) {
            is Number -> kotlin.math.round(o.toDouble()).toLong().coerceAtLeast(0L)
            is String -> o.toDoubleOrNull()?.let { kotlin.math.round(it).toLong().coerceAtLeast(0L) } ?: fallback
            else -> fallback
        }
    }

    /**
     * Missing string fields become trimmed empty strings, and a missing freeTimeUseLimit becomes
     * 0.
     */
    private fun parseSettingsJson(json: JSONObject): SystemSettingValues =
        SystemSettingValues(
            bootUrl = json.optString("bootUrl", "").trim(),
            freeTimeUseLimit = json.optLongFlexible("freeTimeUseLimit", 0L),
            externalUrl = json.optString("externalUrl", "").trim(),
            freeUseTimeResetKeywd = json.optString("freeUseTimeResetKeywd", "").trim(),
            annoucement1 = json.optString("annoucement1", "").trim(),
            annoucement2 = json.optString("annoucement2", "").trim(),
        )

    /**
     * Throws with the status and body in the message on a non-2xx status, and org.json throws if
     * the body is not a JSON object.
     */
    suspend fun fetchSystemSettingValues(): SystemSettingValues = withContext(Dispatchers.IO) {
        val conn = openConnection("/api/system-setting", "GET")
        try {
            val code = conn.responseCode
            val body = readResponseText(conn)
            if (code !in 200..299) error("system-setting HTTP $code: $body")
            val json = JSONObject(body)
            parseSettingsJson(json)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Returns null on a non-2xx status (logged to stdout) or when "found" is false or absent.
     * Otherwise it returns the "item" object, which is itself null if that key is missing.
     */
    suspend fun getBibleUserItem(userId: String): JSONObject? =
        withContext(Dispatchers.IO) {
            val conn = openConnection("/api/bible-users/${pathSeg(userId)}", "GET")
            try {
                val code = conn.responseCode
                val body = readResponseText(conn)
                when {
                    code !in 200..299 -> {
                        println("getBibleUserItem HTTP $code: $body")
                        null
                    }
                    else -> {
                        val root = JSONObject(body)
                        if (!root.optBoolean("found")) null else root.optJSONObject("item")
                    }
                }
            } finally {
                conn.disconnect()
            }
        }

    /**
     * All [userId]s bound to this device, trimmed, non-blank and without duplicates.
     */
    suspend fun findBoundUserIdsByDeviceId(deviceId: String): List<String> =
        withContext(Dispatchers.IO) {
            val conn = openConnection("/api/bible-users/by-device/${pathSeg(deviceId)}", "GET")
            try {
                val code = conn.responseCode
                val body = readResponseText(conn)
                if (code !in 200..299) error("by-device HTTP $code: $body")
                // A 2xx reply without a userIds array yields an empty list rather than an error.
                // The labeled return still runs the finally block.
                val arr = JSONObject(body).optJSONArray("userIds") ?: return@withContext emptyList()
                // Entries are collected in array order, and distinct keeps the first occurrence of
                // each id.
                buildList(arr.length()) {
                    for (i in 0 until arr.length()) {
                        arr.optString(i, "").trim().takeIf { it.isNotBlank() }?.let(::add)
                    }
                }.distinct()
            } finally {
                conn.disconnect()
            }
        }

    /** User creation with start-date; the settings come back in the same response. */
    suspend fun createUserFromLoginWithSystemSettings(
        userId: String,
        contactInfo: String,
        deviceId: String,
        appVersion: String,
        localDateTimeMinuteStamp: String,
    ): SystemSettingValues =
        withContext(Dispatchers.IO) {
            // The same trimmed stamp is sent under both hyphenated and camelCase keys for
            // last-login and start-date.
            val t = localDateTimeMinuteStamp.trim()
            val body = JSONObject()
                .put("userId", userId)
                .put("contactInfo", contactInfo)
                .put("deviceId", deviceId)
                .put("appVersion", appVersion)
                .put("last-login", t)
                .put("lastLogin", t)
                .put("start-date", t)
                .put("startDate", t)
                .toString()

            val conn = openConnection("/api/bible-users/create-with-system-settings", "POST", body)
            try {
                val code = conn.responseCode
                val text = readResponseText(conn)
                if (code !in 200..299) error("create user HTTP $code: $text")
                val root = JSONObject(text)
                // A 2xx reply without a settings object is treated as a failure and throws.
                val sett = root.optJSONObject("settings") ?: error("missing settings in create response")
                parseSettingsJson(sett)
            } finally {
                conn.disconnect()
            }
        }

    /**
     * Returns false on a non-2xx status or on an exception while sending the request or reading the
     * response. The get and sync methods throw instead.
     */
    suspend fun upsertUserIdentity(userId: String, contactInfo: String): Boolean =
        withContext(Dispatchers.IO) {
            val body = JSONObject().put("contactInfo", contactInfo).toString()
            // openConnection already writes the body and so can fail on network errors. A missing
            // init also throws IllegalStateException here, which this catch turns into false.
            val conn = try {
                openConnection("/api/bible-users/${pathSeg(userId)}/identity", "PATCH", body)
            } catch (_: Exception) {
                return@withContext false
            }
            try {
                val code = conn.responseCode
                // The body is read and discarded, so only the status decides the result.
                readResponseText(conn)
                code in 200..299
            } catch (_: Exception) {
                false
            } finally {
                conn.disconnect()
            }
        }

    /**
     * Shared by the PATCH updates. Every failure, whether in connecting, writing, a non-2xx status
     * or reading, is logged to stdout with failureLogLabel and reported as false instead of
     * thrown.
     */
    private suspend fun httpPatchExpect2xx(path: String, jsonBody: String, failureLogLabel: String): Boolean =
        withContext(Dispatchers.IO) {
            val conn = try {
                openConnection(path, "PATCH", jsonBody)
            } catch (e: Exception) {
                println("BibleBackendClient $failureLogLabel: ${e.message}")
                return@withContext false
            }
            try {
                val code = conn.responseCode
                val respText = readResponseText(conn)
                if (code !in 200..299) {
                    println("BibleBackendClient $failureLogLabel: HTTP $code — $respText")
                    false
                } else {
                    true
                }
            } catch (e: Exception) {
                println("BibleBackendClient $failureLogLabel: ${e.message}")
                false
            } finally {
                conn.disconnect()
            }
        }

    /**
     * Sends {"login-count": loginCount}. The userId goes into the path encoded by pathSeg and into
     * the log label unencoded.
     */
    suspend fun updateLoginCount(userId: String, loginCount: Long): Boolean =
        httpPatchExpect2xx(
            "/api/bible-users/${pathSeg(userId)}/login-count",
            JSONObject().put("login-count", loginCount).toString(),
            "updateLoginCount userId=$userId",
        )

    /**
     * The trimmed value is sent under both key spellings, matching the create request.
     */
    suspend fun updateLastLogin(userId: String, lastLogin: String): Boolean =
        httpPatchExpect2xx(
            "/api/bible-users/${pathSeg(userId)}/last-login",
            JSONObject().put("last-login", lastLogin.trim()).put("lastLogin", lastLogin.trim()).toString(),
            "updateLastLogin userId=$userId",
        )

    /**
     * Posts an empty JSON object as the body, throws on a non-2xx status or a missing settings
     * object, and otherwise maps settings through parseSettingsJson.
     */
    suspend fun syncSystemSettingsFull(userId: String): SystemSettingValues =
        withContext(Dispatchers.IO) {
            val conn = openConnection(
                "/api/bible-users/${pathSeg(userId)}/sync-system-settings-full",
                "POST",
                "{}",
            )
            try {
                val code = conn.responseCode
                val text = readResponseText(conn)
                if (code !in 200..299) error("sync-system-settings-full HTTP $code: $text")
                val root = JSONObject(text)
                val sett = root.optJSONObject("settings") ?: error("missing settings in response")
                parseSettingsJson(sett)
            } finally {
                conn.disconnect()
            }
        }

    /**
     * Same request and error handling as syncSystemSettingsFull, but sent to the
     * sync-setting-diffs endpoint. It still returns a complete SystemSettingValues parsed from the
     * reply's settings object.
     */
    suspend fun syncSettingDiffs(userId: String): SystemSettingValues =
        withContext(Dispatchers.IO) {
            val conn = openConnection(
                "/api/bible-users/${pathSeg(userId)}/sync-setting-diffs",
                "POST",
                "{}",
            )
            try {
                val code = conn.responseCode
                val text = readResponseText(conn)
                if (code !in 200..299) error("sync-setting-diffs HTTP $code: $text")
                val root = JSONObject(text)
                val sett = root.optJSONObject("settings") ?: error("missing settings in response")
                parseSettingsJson(sett)
            } finally {
                conn.disconnect()
            }
        }
}
