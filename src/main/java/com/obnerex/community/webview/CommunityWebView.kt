/*
 * Wraps a Salesforce WebView so that its client comes from a lazily resolved provider, back-key
 * presses go to the activity, and JavaScript interfaces follow window attachment. Attaching
 * launches interface injection on the IO-backed scope. Detaching launches removal, then cancels
 * the scope's children. Destroying sets a flag and cancels the scope itself. Script evaluation
 * runs on the main thread and suspends until the WebView's callback reports a result.
 */
package com.obnerex.community.webview

import android.view.KeyEvent
import android.webkit.ValueCallback
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.dagger.WebActivityComponent
import com.obnerex.community.interfaces.Logger
import com.salesforce.androidsdk.phonegap.ui.SalesforceWebView
import com.salesforce.androidsdk.phonegap.ui.SalesforceWebViewEngine
import dagger.Lazy
import java.io.File
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

@WebActivityComponent.WebActivity
class CommunityWebView @Inject constructor(
    val activity: CommunitiesWebviewActivity,
    private val logger: Logger,
    private val lazyWebViewClient: Lazy<CommunityWebViewClient>,
    private val jsInterfaceManager: JsInterfaceManager
) : SalesforceWebView(activity), CoroutineScope by CoroutineScope(Dispatchers.IO) {

    /**
     * Set only by destroy and never reset. evaluateJavaScript checks it to refuse work on a
     * destroyed view.
     */
    var isDestroyed = false
        private set

    override fun setWebViewClient(parentEngine: SalesforceWebViewEngine?) {
        // Dagger's Lazy builds the client on the first get and returns that same instance
        // afterwards.
        this.webViewClient = lazyWebViewClient.get()
    }

    // The back key is not consumed here so that it reaches the activity.
    override fun dispatchKeyEvent(keyEvent: KeyEvent): Boolean =
        if (KeyEvent.KEYCODE_BACK == keyEvent.keyCode) {
            false
        } else super.dispatchKeyEvent(keyEvent)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        launch {
            jsInterfaceManager.injectInterfaces()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // ATOMIC start lets removal begin running even though cancelChildren below cancels it at
        // once. Cancellation only takes effect at its first suspension point.
        launch(start = CoroutineStart.ATOMIC) {
            jsInterfaceManager.removeInterfaces()
        }
        // Only the running work stops: the scope stays usable for a later attach.
        coroutineContext.cancelChildren()
    }

    override fun destroy() {
        isDestroyed = true
        // This cancels the whole scope, not just its children, so coroutines launched later on it
        // start out cancelled.
        cancel()
        super.destroy()
    }

    suspend fun evaluateJavaScript(path: File): EvaluationResult {
        val javaScript = withContext(Dispatchers.IO) {
            // The path's string form is read as an asset name: File("js/a.js") opens
            // assets/js/a.js.
            resources.assets.open(path.toString()).bufferedReader().use { it.readText() }
        }
        return evaluateJavaScript(javaScript)
    }

    suspend fun evaluateJavaScript(script: String): EvaluationResult {
        if (isDestroyed) {
            logger.w("JavaScript could not be evaluated because the WebView has been destroyed.")
            return EvaluationResult.Error.WebViewDestroyed
        }

        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine<EvaluationResult> { continuation ->
                this@CommunityWebView.evaluateJavascript(script, ValueCallback<String> { value ->
                    continuation.resume(
                        if (value == null || value == "null") {
                            EvaluationResult.JavaScript.Empty
                        } else {
                            EvaluationResult.JavaScript.Object(value)
                        }
                    )
                })
            }
        }
    }

    /**
     * Being sealed, this lets callers handle every outcome in an exhaustive when.
     */
    sealed class EvaluationResult {
        sealed class JavaScript : EvaluationResult() {
            object Empty : JavaScript()
            data class Object(val data: String) : JavaScript()
        }

        sealed class Error : EvaluationResult() {
            object WebViewDestroyed : Error()
        }
    }
}
