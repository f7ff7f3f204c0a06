package com.obnerex.community.ailtn

/**
 * One app session; endTimeMs is the time of the last pause, or
 * [SessionManager.TIME_UNINITIALIZED_MS] while not paused. The defaults give Jackson a no-arg
 * constructor.
 */
data class Session(
    var sessionId: String = "",
    var startTimeMs: Long = SessionManager.TIME_UNINITIALIZED_MS,
    var endTimeMs: Long = SessionManager.TIME_UNINITIALIZED_MS
)
