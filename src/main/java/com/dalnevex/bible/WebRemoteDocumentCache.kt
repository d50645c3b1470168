/*
 * Detects whether a tier's remote web document has changed by probing its URL over HTTP and
 * comparing a header-based fingerprint with the one saved in private SharedPreferences.
 * webTierContentChanged reduces the URL to its identity, probes it with HEAD (falling back to
 * GET), compares both URL identity and fingerprint with the stored pair, then overwrites that
 * pair. A separate helper adds a timestamp query parameter so an external WebView loads a fresh
 * copy.
 */
package com.dalnevex.bible

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tracks the last-known remote document fingerprint per tier and reports when it changed.
 */

internal const val KIOSK_DOC_CACHE_BUST_QUERY = "_kiosk_docver"

private const val PREFS_NAME = "bible_web_remote_doc_prefs"

/** Query params left out of a document's URL identity. */
private val ignoredRemoteDocQueryParams = setOf("userid", "returnurl", KIOSK_DOC_CACHE_BUST_QUERY.lowercase())

private fun prefs(context: Context): SharedPreferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

private fun keyUrl(tier: WebDocTier) = "doc_${tier.name}_url"

private fun keyFingerprint(tier: WebDocTier) = "doc_${tier.name}_fingerprint"

private fun urlIdentityForRemoteDocTier(fullUrl: String): String {
    val uri = Uri.parse(fullUrl)
    val builder = uri.buildUpon().clearQuery()
    for (name in uri.queryParameterNames) {
        val lower = name.lowercase()
        if (lower in ignoredRemoteDocQueryParams) continue
        for (value in uri.getQueryParameters(name)) {
            builder.appendQueryParameter(name, value)
        }
    }
    return builder.build().toString()
}

/**
 * When forceExternalWebView is set, any existing cache-bust parameter is dropped and one holding
 * the current epoch millis is appended. Two calls a millisecond apart therefore give different
 * URLs, e.g. "...?a=1&_kiosk_docver=1700000000000".
 */
internal fun appendKioskDocumentCacheBust(url: String, forceExternalWebView: Boolean): String {
    if (!forceExternalWebView) return url
    val uri = Uri.parse(url)
    val builder = uri.buildUpon().clearQuery()
    for (name in uri.queryParameterNames) {
        if (name.equals(KIOSK_DOC_CACHE_BUST_QUERY, ignoreCase = true)) continue
        for (value in uri.getQueryParameters(name)) {
            builder.appendQueryParameter(name, value)
        }
    }
    builder.appendQueryParameter(KIOSK_DOC_CACHE_BUST_QUERY, System.currentTimeMillis().toString())
    return builder.build().toString()
}

/**
 * Checks ETag, then Last-Modified, then Content-Length, and uses the first non-blank one. The
 * prefix keeps values from different headers from comparing equal. Without any of these headers
 * the result is the constant "u:untracked", so only a URL change can be reported.
 */
private fun fingerprintFromConnection(conn: HttpURLConnection): String {
    val etag = conn.getHeaderField("ETag")?.trim().orEmpty()
    if (etag.isNotEmpty()) return "e:$etag"
    val lastMod = conn.getHeaderField("Last-Modified")?.trim().orEmpty()
    if (lastMod.isNotEmpty()) return "m:$lastMod"
    val len = conn.getHeaderField("Content-Length")?.trim().orEmpty()
    if (len.isNotEmpty()) return "l:$len"
    return "u:untracked"
}

/**
 * Reads and discards the body, preferring the error stream. Reading stops at end of stream or once
 * the total reaches maxBytes, which can overshoot by up to one 8192-byte buffer. Any exception is
 * swallowed.
 */
private fun drainResponseBody(conn: HttpURLConnection, maxBytes: Int = 65_536) {
    runCatching {
        val stream = conn.errorStream ?: conn.inputStream ?: return
        stream.use { s ->
            val buf = ByteArray(8192)
            var total = 0
            while (total < maxBytes) {
                val n = s.read(buf)
                if (n <= 0) break
                total += n
            }
        }
    }
}

private fun probeConnect(url: String, method: String): HttpURLConnection {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 15_000
    conn.readTimeout = 15_000
    conn.instanceFollowRedirects = true
    conn.useCaches = false
    conn.requestMethod = method
    return conn
}

/** HEAD probe; falls back to GET when the server answers 405 or 501. */
private fun probeUrl(url: String): ProbeResult? {
    return runCatching {
        val head = probeConnect(url, "HEAD")
        try {
            val code = head.responseCode
            val headFingerprint = fingerprintFromConnection(head)
            when {
                // Servers that reject HEAD with 405 or 501 are probed again with GET. A non-2xx
                // GET yields null.
                code == HttpURLConnection.HTTP_BAD_METHOD || code == HttpURLConnection.HTTP_NOT_IMPLEMENTED -> {
                    val get = probeConnect(url, "GET")
                    try {
                        val getCode = get.responseCode
                        if (getCode !in 200..299) {
                            drainResponseBody(get)
                            return@runCatching null
                        }
                        val fp = fingerprintFromConnection(get)
                        drainResponseBody(get)
                        ProbeResult(getCode, fp)
                    } finally {
                        get.disconnect()
                    }
                }

                code in 200..299 -> ProbeResult(code, headFingerprint)
                else -> null
            }
        } finally {
            // A failure while disconnecting is ignored so it cannot replace the probe result.
            runCatching { head.disconnect() }
        }
    }.onFailure { e ->
        println("web remote doc probe failed for $url: ${e.message}")
    }.getOrNull()
}

/**
 * Returns true when the tier document's URL or content changed since the last probe.
 * First successful probe records a baseline and returns false.
 */
suspend fun Context.webTierContentChanged(tier: WebDocTier, fullUrl: String): Boolean =
    withContext(Dispatchers.IO) {
        // A blank URL returns false without probing or writing preferences.
        if (fullUrl.isBlank()) return@withContext false
        val p = prefs(this@webTierContentChanged)
        val urlKey = keyUrl(tier)
        val fpKey = keyFingerprint(tier)
        val lastUrl = p.getString(urlKey, "").orEmpty()
        val lastFingerprint = p.getString(fpKey, "").orEmpty()

        // The probe goes to the identity URL, so the ignored parameters are never sent.
        val probeTarget = urlIdentityForRemoteDocTier(fullUrl).ifBlank { fullUrl }
        // A failed probe returns false and leaves the stored baseline untouched.
        val result = probeUrl(probeTarget) ?: return@withContext false

        // URL identities are compared only when a previous URL exists, so parameters such as
        // userid may differ without counting as a change.
        val urlChanged =
            lastUrl.isNotEmpty() &&
                urlIdentityForRemoteDocTier(lastUrl) != urlIdentityForRemoteDocTier(fullUrl)
        val changed =
            lastFingerprint.isNotEmpty() &&
                (urlChanged || result.fingerprint != lastFingerprint)

        // Every successful probe overwrites the baseline, so a change is reported once and not
        // again. apply() writes asynchronously.
        p.edit()
            .putString(urlKey, fullUrl)
            .putString(fpKey, result.fingerprint)
            .apply()

        lastFingerprint.isNotEmpty() && changed
    }
