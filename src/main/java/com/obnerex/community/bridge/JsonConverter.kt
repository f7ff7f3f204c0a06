package com.obnerex.community.bridge

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.obnerex.community.contacts.ContactPickedException
import javax.inject.Inject

/**
 * Turns a [Result] into the JSON argument of the page's callback: the value itself, or
 * {"message": .., "result": ..} where result names what went wrong (an import's NotImported case,
 * else the exception's class).
 */
class JsonConverter @Inject constructor() {

    private val mapper = jacksonObjectMapper()

    fun convert(result: Result<*>): String = when (result) {
        is Result.Ok -> mapper.writeValueAsString(result.value)
        is Result.Error -> result.error.let {
            // A null message is written as JSON null.
            mapper.writeValueAsString(
                mapOf(
                    "message" to it.message,
                    "result" to ((it as? ContactPickedException)?.result?.name ?: it.javaClass.simpleName)
                )
            )
        }
    }
}
