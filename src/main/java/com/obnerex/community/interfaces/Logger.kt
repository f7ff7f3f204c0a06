/*
 * Four log calls by level; the error call may carry a throwable.
 */
package com.obnerex.community.interfaces

/**
 * The app's log.
 */
interface Logger {
    fun i(message: String)
    fun w(message: String)
    fun e(message: String)
    fun e(message: String, throwable: Throwable?)
}
