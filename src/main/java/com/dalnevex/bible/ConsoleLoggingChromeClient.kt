/*
 * Prints each WebView JavaScript console message to stdout, prefixed with its source and line
 * number.
 */
package com.dalnevex.bible

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/** Writes JavaScript `console` output to stdout. */
class ConsoleLoggingChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val line =
            "JS CONSOLE: [${consoleMessage.sourceId()}:${consoleMessage.lineNumber()}] ${consoleMessage.message()}"
        println(line)
        // Returning true marks the message as handled.
        return true
    }
}
