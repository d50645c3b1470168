/*
 * Tiers of web documents; EXTERNAL is the only constant declared.
 */
package com.dalnevex.bible

enum class WebDocTier {
    EXTERNAL,
}
