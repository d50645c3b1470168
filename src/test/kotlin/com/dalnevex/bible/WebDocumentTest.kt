/*
 * Tests how the app notices that a web document has changed. One test rewrites the file behind the
 * shown page and resumes the activity, which then reloads with a new _kiosk_docver. Another checks
 * that the page's console output reaches standard output. The rest call webTierContentChanged
 * against DocServer, a local HTTP server whose ETag and HEAD and GET statuses the test sets, to
 * see which URL changes count and that a failed probe keeps the baseline.
 */
package com.dalnevex.bible

import android.webkit.ConsoleMessage
import com.dalnevex.bible.stubs.BibleBackendStub
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WebDocumentTest : AppTestBase() {
    @Test
    fun resumedActivityReloadsTheShownDocumentWhenItChanged() {
        // A temp directory becomes the stub's docRoot so the test can rewrite index.html. The
        // stub's ETag is a SHA-1 of the file, so new text gives a new ETag.
        val page = File(Files.createTempDirectory("docs").toFile(), "index.html").apply { writeText("<p>one</p>") }
        BibleBackendStub.docRoot = page.parentFile
        val activity = startLoggedIn("reader")
        val shown = loadedUrl(activity)!!
        val docPrefs = app.getSharedPreferences("bible_web_remote_doc_prefs", 0)
        controller.pause().resume()
        // The first resume only stores a fingerprint in the prefs; the page is unchanged, so the
        // URL stays the same.
        assertTrue(waitUntil { docPrefs.getString("doc_EXTERNAL_fingerprint", null) != null })
        assertEquals(shown, loadedUrl(activity))

        page.writeText("<p>two</p>")
        controller.pause().resume()
        // After the edit, a resume reloads, and the new URL differs only in its _kiosk_docver
        // number.
        assertTrue(waitUntil { loadedUrl(activity) != shown })
        assertTrue(loadedUrl(activity)!!.matches(Regex("\\Q$BOOT_URL\\E\\?userid=reader&_kiosk_docver=\\d+")))
    }

    @Test
    fun pageConsoleOutputIsPrinted() {
        val activity = launch()
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // stdout is swapped to capture what the WebChromeClient prints for the message, and
        // restored in finally.
        System.setOut(PrintStream(out, true))
        try {
            shadowOf(activity.webView).webChromeClient
                .onConsoleMessage(ConsoleMessage("boot page loaded", "index.html", 6, ConsoleMessage.MessageLevel.LOG))
        } finally {
            System.setOut(stdout)
        }
        assertTrue(out.toString().contains("JS CONSOLE: [index.html:6] boot page loaded"))
    }

    /** A document server whose answers the test sets. */
    private class DocServer {
        /**
         * Sent with every answer, quoted as ETag syntax requires.
         */
        var etag = "\"v1\""
        var headStatus = 200
        var getStatus = 200
        /**
         * Port 0 lets the system pick a free port, which base reads back.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.responseHeaders.add("ETag", etag)
                // -1 sends no body. HEAD and GET can get different statuses, so a refused HEAD can
                // be tested apart from GET.
                exchange.sendResponseHeaders(if (exchange.requestMethod == "HEAD") headStatus else getStatus, -1)
                exchange.close()
            }
            start()
        }
        val base = "http://127.0.0.1:${server.address.port}"

        fun stop() = server.stop(0)
    }

    /**
     * runBlocking waits for the suspend check. Each call compares against the baseline kept from
     * earlier calls.
     */
    private fun changed(url: String) = runBlocking { app.webTierContentChanged(WebDocTier.EXTERNAL, url) }

    @Test
    fun headRefusedFallsBackToGetAndOnlyTheDocumentOrItsPathCountsAsChange() {
        val docs = DocServer().apply { headStatus = 405 }
        try {
            // The first call records a baseline and reports no change, and different userid,
            // returnurl or _kiosk_docver values don't count as a change. Once the ETag moves, the
            // same path reports a change, and the test expects another path to count as well.
            assertFalse(changed("${docs.base}/doc?userid=a"))
            assertFalse(changed("${docs.base}/doc?userid=b&returnurl=x&_kiosk_docver=1"))
            docs.etag = "\"v2\""
            assertTrue(changed("${docs.base}/doc?userid=a"))
            assertTrue(changed("${docs.base}/other?userid=a"))
        } finally {
            docs.stop()
        }
    }

    @Test
    fun failedProbeReportsNoChangeAndKeepsTheBaseline() {
        val docs = DocServer()
        try {
            assertFalse(changed("${docs.base}/doc"))
            // A HEAD answered with 500 reports no change even though the ETag moved, and the v1
            // baseline is kept, so the next good probe reports v2 as a change.
            docs.headStatus = 500
            docs.etag = "\"v2\""
            assertFalse(changed("${docs.base}/doc"))
            docs.headStatus = 200
            assertTrue(changed("${docs.base}/doc"))
        } finally {
            docs.stop()
        }
    }
}
