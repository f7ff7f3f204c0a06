/*
 * Wraps a suspending computation so JavaScript in a WebView can attach callbacks to its outcome.
 * The block starts in the given scope as soon as the Promise is built. Each of then, catch and
 * finally launches a coroutine that awaits the shared Result and evaluates the supplied JavaScript
 * function source. Each returns this same Promise, so calls chain.
 */
package com.obnerex.community.bridge

import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class Promise<T>(
    private val javaScriptEvaluator: JavaScriptEvaluator,
    private val jsonConverter: JsonConverter,
    private val scope: CoroutineScope,
    private val block: suspend () -> T
) {

    /**
     * Only the latest call's Job is kept; a repeated call overwrites the field.
     */
    internal var thenTask: Job? = null
    internal var catchTask: Job? = null
    internal var finallyTask: Job? = null

    // Runs the block once and captures its outcome, success or failure, as a Result
    internal val deferredResult: Deferred<Result<T>> = scope.async {
        try {
            Result.Ok(block())
        } catch (error: Throwable) {
            Result.Error(error)
        }
    }

    @Suppress("unused")
    @JavascriptInterface
    fun then(func: String): Promise<T> {
        thenTask = scope.launch {
            val result = deferredResult.await()
            // Errors are skipped here and left to catch.
            if (result is Result.Ok) {
                val json = toJson(result)
                invokeJavaScriptFunction(func, json)
            }
        }
        return this
    }

    @Suppress("unused")
    @JavascriptInterface
    fun catch(func: String): Promise<T> {
        catchTask = scope.launch {
            val result = deferredResult.await()
            if (result is Result.Error) {
                val json = toJson(result)
                invokeJavaScriptFunction(func, json)
            }
        }
        return this
    }

    @Suppress("unused")
    @JavascriptInterface
    fun finally(func: String): Promise<T> {
        finallyTask = scope.launch {
            deferredResult.await()
            // Runs on either outcome and passes no argument.
            javaScriptEvaluator.eval("($func)()")
        }
        return this
    }

    /**
     * The whole Result is converted, on the IO dispatcher.
     */
    private suspend fun toJson(result: Result<out T>) = withContext(Dispatchers.IO) {
        jsonConverter.convert(result)
    }

    /**
     * For func "x=>f(x)" and data "{\"a\":1}", evaluates "(x=>f(x))({\"a\":1})".
     */
    private suspend fun invokeJavaScriptFunction(func: String, data: String) =
        javaScriptEvaluator.eval("($func)($data)")

}
