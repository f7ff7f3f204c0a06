package com.obnerex.community.feedback

import java.net.URI

/**
 * What the feedback upload came to; a failure keeps its reason for the mail's body.
 */
sealed class UploadResult {
    /**
     * Every case must be handled by a when over the result; ParseError and Error stay apart
     * although both carry only a reason.
     */
    data class Ok(val diagnosticId: String, val diagnosticLink: URI) : UploadResult()
    data class ParseError(val reason: String) : UploadResult()
    data class Error(val reason: String) : UploadResult()
}
