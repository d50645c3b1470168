/*
 * Value holder for settings: two URLs, a time limit, a keyword and announcements.
 */
package com.dalnevex.bible

data class SystemSettingValues(
    val bootUrl: String,
    val freeTimeUseLimit: Long,
    val externalUrl: String,
    val freeUseTimeResetKeywd: String,
    val annoucement1: String,
    val annoucement2: String
)
