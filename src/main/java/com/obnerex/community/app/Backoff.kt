package com.obnerex.community.app

/**
 * The wait before retry [attempt] (from 0): [initialDelayMillis] doubled per attempt, never more
 * than [maxDelayMillis] and never overflowing.
 */
fun exponentialBackoff(attempt: Long, initialDelayMillis: Long, maxDelayMillis: Long): Long {
    val initial = initialDelayMillis.coerceAtLeast(0L)
    val max = maxDelayMillis.coerceAtLeast(0L)
    // Past 62 doublings any positive delay is over Long.MAX_VALUE; shr by 63 and more is not safe.
    val shift = attempt.coerceIn(0L, 62L).toInt()
    // Comparing with max shr shift keeps shl from overflowing. With 100, 1000: attempt 3 gives
    // 800, and attempt 4 gives 1000, since 100 > 62.
    return if (initial <= max shr shift) initial shl shift else max
}
