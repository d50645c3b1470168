package com.dalnevex.bible

/**
 * Shows the "checking" progress indicator for a login step.
 */
internal fun MainActivity.showLoginProgressStep() {
    // Thin wrapper so login steps share one entry point.
    showLoginProgressDialog()
}
