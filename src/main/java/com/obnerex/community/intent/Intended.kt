package com.obnerex.community.intent

import android.content.Intent
import android.webkit.MimeTypeMap

/**
 * What an intent asks for, read from its action and MIME types.
 */
class Intended(private val intent: Intent) {

    /**
     * A getter, so it is read from the intent on each use. Example: type "image/png,.jpg" gives
     * ["image/png", "image/jpeg"].
     */
    private val mimeTypes: List<String>
        get() = (intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.toList() ?: listOfNotNull(intent.type))
            .flatMap { it.split(',') }
            .mapNotNull { toMimeType(it) }

    /**
     * A request to pick a file whose every accepted type is an image.
     */
    val toGetImageFile: Boolean
        get() = intent.action in pickActions && mimeTypes.let { types ->
            types.isNotEmpty() && types.all { it.startsWith("image/") }
        }

    private companion object {
        /**
         * Any other action, such as a view or send intent, is never a pick request.
         */
        val pickActions = setOf(Intent.ACTION_GET_CONTENT, Intent.ACTION_OPEN_DOCUMENT)
    }
}

/**
 * A page's accept type as a MIME type: a MIME type stays, ".jpg" becomes "image/jpeg", an unknown
 * extension becomes any type, and a blank one gives null.
 */
fun toMimeType(acceptType: String): String? {
    // Trimmed and lowercased first, so " .JPG " reads as the extension "jpg".
    val type = acceptType.trim().lowercase()
    return when {
        // An empty entry, as from "a,,b", is dropped rather than meaning any type.
        type.isEmpty() -> null
        '/' in type -> type
        else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.removePrefix(".")) ?: "*/*"
    }
}
