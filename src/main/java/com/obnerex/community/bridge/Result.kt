package com.obnerex.community.bridge

/**
 * The outcome of a [Promise]'s block.
 */
sealed class Result<T> {
    data class Ok<T>(val value: T) : Result<T>()
    /**
     * Carries the failure as a value for JsonConverter to describe, instead of throwing it.
     */
    data class Error<T>(val error: Throwable) : Result<T>()
}
