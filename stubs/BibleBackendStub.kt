/*
 * Stand-in for the Bible backend server, which can't be had here: a small working replacement of the
 * endpoints BibleBackendClient calls, on 127.0.0.1:8787 (the app's bible_backend_base_url). Users are
 * kept in memory by id, with the hyphenated fields fetchCustomerProfile reads; the system settings are
 * read from system-setting.json beside this file; /docs/ serves the documents the boot URL names, with
 * an ETag that changes when the file does.
 */
package com.dalnevex.bible.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object BibleBackendStub {
    const val PORT = 8787

    /** Users by id. A new one is "active" and unpaid; only a test's own call changes that. */
    val users = ConcurrentHashMap<String, JSONObject>()
    var settingsFile = File("stubs/system-setting.json")
    var docRoot = File("stubs/docs")
    private var server: HttpServer? = null

    /** system-setting.json key -> the user record's key that a sync copies it to. */
    private val settingToUserKey = mapOf(
        "bootUrl" to "boot-url",
        "freeTimeUseLimit" to "free-time-use-limit",
        "externalUrl" to "external-url",
        "freeUseTimeResetKeywd" to "free-use-time-reset-keywd",
        "annoucement1" to "annoucement1",
        "annoucement2" to "annoucement2",
    )

    @Synchronized
    fun start() {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", PORT), 0).apply {
            createContext("/api/", ::handleApi)
            createContext("/docs/", ::serveDocument)
            start()
        }
        println("Backend replacement listening on http://127.0.0.1:$PORT")
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun settings() = JSONObject(settingsFile.readText())

    private fun handleApi(exchange: HttpExchange) {
        val (code, json) = try {
            val path = exchange.requestURI.rawPath.removePrefix("/api/").split("/")
                .map { URLDecoder.decode(it, Charsets.UTF_8) }
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            route(exchange.requestMethod, path, JSONObject(text.ifBlank { "{}" }))
        } catch (e: Exception) {
            500 to JSONObject().put("error", e.toString())
        }
        send(exchange, code, json.toString().toByteArray(), "application/json; charset=UTF-8")
    }

    private fun route(method: String, path: List<String>, body: JSONObject): Pair<Int, JSONObject> {
        if (method == "GET" && path == listOf("system-setting")) return 200 to settings()
        if (path.firstOrNull() != "bible-users" || path.size !in 2..3) return 404 to JSONObject().put("error", "no such endpoint")
        val id = path[1]
        if (path.size == 2 && method == "POST" && id == "create-with-system-settings") return createUser(body)
        if (path.size == 3 && method == "GET" && id == "by-device") {
            val bound = users.values.filter { it.optString("device-id") == path[2] }.map { it.getString("user-name") }
            return 200 to JSONObject().put("userIds", JSONArray(bound))
        }
        val user = users[id]
        if (path.size == 2 && method == "GET") {
            return 200 to JSONObject().put("found", user != null).put("item", user ?: JSONObject.NULL)
        }
        user ?: return 404 to JSONObject().put("error", "no user $id")
        synchronized(user) {
            when ("$method ${path[2]}") {
                "PATCH identity" -> user.put("contact-info", body.getString("contactInfo"))
                "PATCH login-count" -> user.put("login-count", body.getLong("login-count"))
                "PATCH last-login" -> user.put("last-login", body.getString("last-login"))
                // A full sync and a diff sync both leave the user with the current settings.
                "POST sync-system-settings-full", "POST sync-setting-diffs" -> {
                    val settings = settings()
                    copySettings(settings, user)
                    return 200 to JSONObject().put("settings", settings)
                }
                else -> return 404 to JSONObject().put("error", "no such endpoint")
            }
            return 200 to JSONObject().put("item", user)
        }
    }

    private fun copySettings(settings: JSONObject, user: JSONObject) {
        for ((settingKey, userKey) in settingToUserKey) {
            if (user.opt(userKey) != settings.opt(settingKey)) user.put(userKey, settings.opt(settingKey))
        }
    }

    private fun createUser(body: JSONObject): Pair<Int, JSONObject> {
        val id = body.getString("userId")
        val settings = settings()
        val user = JSONObject()
            .put("user-name", id)
            .put("contact-info", body.getString("contactInfo"))
            .put("device-id", body.getString("deviceId"))
            .put("app-version", body.optString("appVersion"))
            .put("start-date", body.getString("start-date"))
            .put("last-login", body.getString("last-login"))
            .put("login-count", 0)
            .put("subscription-status", 0)
            .put("operation-status", "active")
            .put("app-installed", 1)
            .put("demo-run", 0)
        copySettings(settings, user)
        if (users.putIfAbsent(id, user) != null) return 409 to JSONObject().put("error", "user $id exists")
        return 200 to JSONObject().put("settings", settings)
    }

    private fun serveDocument(exchange: HttpExchange) {
        val file = File(docRoot, exchange.requestURI.path.removePrefix("/docs/"))
        if (!file.isFile) return send(exchange, 404, ByteArray(0), "text/plain")
        val bytes = file.readBytes()
        val digest = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        exchange.responseHeaders.add("ETag", "\"$digest\"")
        send(exchange, 200, bytes, "text/html; charset=UTF-8")
    }

    private fun send(exchange: HttpExchange, code: Int, bytes: ByteArray, contentType: String) {
        exchange.responseHeaders.add("Content-Type", contentType)
        if (exchange.requestMethod == "HEAD") {
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }
}
