package com.obnerex.community.contacts

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * The create request's answer: the new record's id, or (the first of) its errors.
 */
sealed class ImportContactResult {

    /**
     * Jackson maps JSON fields by property name; unknown fields are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Ok(val id: String) : ImportContactResult()

    @JsonIgnoreProperties(ignoreUnknown = true)
    data class Error(val message: String, val errorCode: String) : ImportContactResult()
}
