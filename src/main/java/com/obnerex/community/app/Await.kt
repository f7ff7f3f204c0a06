package com.obnerex.community.app

import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Suspends until the future is done, waiting on the IO dispatcher when it is not done yet. A
 * failure is thrown as its own exception rather than wrapped.
 */
suspend fun <T> Future<T>.await(): T = try {
    // A finished future is read at once, with no thread switch. Cancelling interrupts a blocked
    // get.
    if (isDone) get() else runInterruptible(Dispatchers.IO) { get() }
} catch (e: ExecutionException) {
    // An ExecutionException with no cause is thrown as it is.
    throw e.cause ?: e
}
