package com.obnerex.community.interfaces

/**
 * An object the page reaches as `window.<getJsName()>`; its methods marked
 * android.webkit.JavascriptInterface are callable from JavaScript.
 */
interface JsInterface {
    /**
     * Interfaces are added and removed by this name, so two interfaces on the same web view need
     * different names.
     */
    fun getJsName(): String
}
