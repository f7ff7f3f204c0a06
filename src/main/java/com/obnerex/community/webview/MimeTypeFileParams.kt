package com.obnerex.community.webview

import android.content.Intent
import android.webkit.WebChromeClient.FileChooserParams
import com.obnerex.community.intent.toMimeType

/**
 * The page's file chooser params with its accept types (".jpg", "image/png", "a,b") turned into
 * MIME types, so Cordova's chooser gets a type the picker apps understand.
 */
class MimeTypeFileParams(private val params: FileChooserParams) : FileChooserParams() {

    /**
     * Example: [".jpg,image/png", "image/png"] gives ["image/jpeg", "image/png"], with duplicates
     * dropped. Computed once, at construction.
     */
    private val mimeTypes: Array<String> = params.acceptTypes.orEmpty()
        .flatMap { it.split(',') }
        .mapNotNull { toMimeType(it) }
        .distinct()
        .toTypedArray()

    override fun getMode(): Int = params.mode

    /**
     * Returns the same array on each call.
     */
    override fun getAcceptTypes(): Array<String> = mimeTypes

    override fun isCaptureEnabled(): Boolean = params.isCaptureEnabled

    override fun getTitle(): CharSequence? = params.title

    override fun getFilenameHint(): String? = params.filenameHint

    /**
     * Cordova sets the type itself when there are several; with none, any file will do.
     */
    override fun createIntent(): Intent = Intent(Intent.ACTION_GET_CONTENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(mimeTypes.firstOrNull() ?: "*/*")
}
