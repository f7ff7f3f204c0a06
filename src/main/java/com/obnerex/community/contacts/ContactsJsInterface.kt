package com.obnerex.community.contacts

import android.webkit.JavascriptInterface
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.bridge.JavaScriptEvaluator
import com.obnerex.community.bridge.JsonConverter
import com.obnerex.community.bridge.Promise
import com.obnerex.community.dagger.WebActivityComponent
import com.obnerex.community.interfaces.JsInterface
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope

/**
 * The page's way to import a phone contact:
 * `_NativeContacts.importContacts().then("function (r) { r.id }").catch("function (e) { e.result }")`.
 */
@WebActivityComponent.WebActivity
class ContactsJsInterface @Inject constructor(
    private val activity: CommunitiesWebviewActivity,
    private val scope: CoroutineScope,
    private val javaScriptEvaluator: JavaScriptEvaluator,
    private val jsonConverter: JsonConverter
) : JsInterface {

    /**
     * The global name the page's script calls; renaming it breaks that script.
     */
    override fun getJsName() = "_NativeContacts"

    /**
     * Starts the import at once; then gets {"id": ..}, catch gets {"message": .., "result": ..}.
     */
    @JavascriptInterface
    fun importContacts(): Promise<ContactPickedResult.Imported> =
        Promise(javaScriptEvaluator, jsonConverter, scope) { activity.importContacts() }
}
