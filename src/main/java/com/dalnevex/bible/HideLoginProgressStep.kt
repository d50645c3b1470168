package com.dalnevex.bible

/**
 * Counterpart to [MainActivity.showLoginProgressStep]: hides the login progress indicator.
 */
internal fun MainActivity.hideLoginProgressStep() {
    // Counterpart of showLoginProgressStep; call after each step ends.
    hideLoginProgressDialog()
}
