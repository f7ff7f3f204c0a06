package com.obnerex.community.splash

/**
 * The splash's delays, all counted from its start: the WebKit check, the earliest moment an error
 * may be shown, and how long the community may take to load before that counts as an error.
 */
data class Timing(
    val webkitCheckDelayMs: Long,
    val visibilityCheckDelayMs: Long,
    val checkingTimeoutMs: Long
)
