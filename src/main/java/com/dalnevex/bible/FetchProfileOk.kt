package com.dalnevex.bible

/** Returns the profile fetch result, or `false` if the fetch throws. */
suspend fun fetchProfileOk(): Boolean =
    runCatching { fetchCustomerProfile(userIDG) }
        .fold({ it }, { e ->
            println("fetchCustomerProfile failed: ${e.message}")
            // A thrown exception becomes false, so callers can't tell a failed fetch from a false
            // result.
            false
        })
