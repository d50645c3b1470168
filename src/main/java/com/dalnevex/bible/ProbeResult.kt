/*
 * Holds a response code and a fingerprint string, compared by value.
 */
package com.dalnevex.bible

internal data class ProbeResult(val responseCode: Int, val fingerprint: String)
