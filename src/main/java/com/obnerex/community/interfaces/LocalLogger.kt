/*
 * Writes each message to logcat and keeps it, stamped with time and level, in a bounded deque;
 * consumeUnified returns the newest lines within a byte limit. keep and consumeUnified both
 * synchronize on this instance, which guards the deque, its count and the date format.
 */
package com.obnerex.community.interfaces

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Logs to logcat and keeps the newest lines (up to [KEPT_CHARS]) for feedback uploads.
 */
@Singleton
class LocalLogger @Inject constructor() : Logger {

    private companion object {
        const val TAG = "Community"
        const val KEPT_CHARS = 1_000_000
    }

    private val lines = ArrayDeque<String>()
    /**
     * Sum of the kept lines' lengths in chars, not bytes.
     */
    private var keptChars = 0
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun i(message: String) {
        Log.i(TAG, message)
        keep("I", message)
    }

    override fun w(message: String) {
        Log.w(TAG, message)
        keep("W", message)
    }

    override fun e(message: String) = e(message, null)

    override fun e(message: String, throwable: Throwable?) {
        Log.e(TAG, message, throwable)
        keep("E", throwable?.let { "$message\n${Log.getStackTraceString(it)}" } ?: message)
    }

    /**
     * The kept lines, oldest first, cut to the newest that fit in [maxBytes] of UTF-8.
     */
    @Synchronized
    fun consumeUnified(maxBytes: Int): String {
        var bytes = 0
        // Walks newest first and counts a newline per line; with maxBytes 10 and newest lines of 5
        // then 4 bytes, 6 fits and 11 stops.
        val newest = lines.asReversed().takeWhile {
            bytes += it.toByteArray().size + 1
            bytes <= maxBytes
        }
        return newest.asReversed().joinToString("\n")
    }

    @Synchronized
    private fun keep(level: String, message: String) {
        val line = "${format.format(Date())} $level $message"
        lines.addLast(line)
        keptChars += line.length
        // Drops the oldest lines but keeps the newest, even if it alone is over the limit.
        while (keptChars > KEPT_CHARS && lines.size > 1) keptChars -= lines.removeFirst().length
    }
}
