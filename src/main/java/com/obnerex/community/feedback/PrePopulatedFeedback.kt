/*
 * Builds the address, subject and body of a pre-filled feedback email from build metadata, the
 * Android version, the user id and the outcome of a diagnostic upload. body turns each of the
 * three UploadResult cases into the same three diagnostic lines. fullMailTo joins the subject and
 * body into one mailto string, encoding both.
 */
package com.obnerex.community.feedback

import android.net.Uri
import android.os.Build
import com.obnerex.community.library.BuildConfig

class PrePopulatedFeedback(
    val to: String,
    private val appName: String,
    private val userId: String?
) {
    /**
     * Holds only the recipient; the subject and body travel only in the string from fullMailTo.
     */
    val mailTo: Uri = Uri.parse("mailto:$to")

    val subject = """Android feedback for $appName (${BuildConfig.APPLICATION_ID})"""

    /**
     * An Ok result fills the diagnostic lines with its id and link, and only the second of those
     * lines URI-encodes the link. A ParseError or Error puts its reason on all three lines. The
     * empty margin lines after the separator leave room for the user's message.
     */
    fun body(result: UploadResult): String = """
            | Platform: android
            | Name: $appName
            | Id: ${BuildConfig.APPLICATION_ID}
            | Build type: ${BuildConfig.BUILD_TYPE}
            | Build commit: ${BuildConfig.COMMIT}
            | Build version: ${BuildConfig.VERSION_NAME}
            | Android version: ${Build.VERSION.RELEASE} (API level ${Build.VERSION.SDK_INT})
            | User id: ${userId ?: "guest user"}
            | Diagnostic id: ${when (result) {
                is UploadResult.Ok -> result.diagnosticId
                is UploadResult.ParseError -> result.reason
                is UploadResult.Error -> result.reason
            }}
            | Diagnostic link (encoded): ${when (result) {
                is UploadResult.Ok -> Uri.encode(result.diagnosticLink.toString())
                is UploadResult.ParseError -> result.reason
                is UploadResult.Error -> result.reason
            }}
            | Diagnostic link: ${when (result) {
                is UploadResult.Ok -> result.diagnosticLink
                is UploadResult.ParseError -> result.reason
                is UploadResult.Error -> result.reason
            }}
            | ---
            | 
            | 
            """.trimMargin()

    /**
     * Both parts are passed through Uri.encode so that spaces, newlines, '&' and '=' in them
     * cannot break up the query string.
     */
    fun fullMailTo(result: UploadResult) =
        "mailto:$to?subject=${Uri.encode(subject)}&body=${Uri.encode(body(result))}"
}
