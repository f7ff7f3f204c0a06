package com.obnerex.community.activity

/**
 * Names for @Suppress, kept in one place.
 */
object Suppressions {
    const val TooManyFunctions = "TooManyFunctions"
    const val TooGenericExceptionCaught = "TooGenericExceptionCaught"
    /**
     * The compiler's own warning name, in upper case.
     */
    const val Deprecation = "DEPRECATION"
}
