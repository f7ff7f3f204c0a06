package com.obnerex.community.webview

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.dagger.WebActivityComponent
import com.obnerex.community.interfaces.JsInterface
import java.io.File
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Adds the page's native interfaces to the community web view and evaluates the bundled scripts.
 */
@WebActivityComponent.WebActivity
class JsInterfaceManager @Inject constructor(
    private val activity: CommunitiesWebviewActivity,
    private val interfaces: Set<@JvmSuppressWildcards JsInterface>
) {
    companion object {
        /**
         * Asset folder whose scripts run on every page as it becomes visible; none ship now.
         */
        const val SOURCES_DIR = "inject"
    }

    /**
     * Fetched on each use, so the web view is only created when an interface or script needs it.
     */
    private val webView get() = activity.lazyCommunityWebView.get()

    /**
     * Each interface is `window.<getJsName()>` from the next page load on.
     */
    suspend fun injectInterfaces() = withContext(Dispatchers.Main) {
        // On Main because WebView calls must run on the UI thread.
        interfaces.forEach { webView.addJavascriptInterface(it, it.getJsName()) }
    }

    /**
     * Runs to the end even when the caller is cancelled, as on detach.
     */
    suspend fun removeInterfaces() = withContext(NonCancellable + Dispatchers.Main) {
        // NonCancellable so that cancellation does not leave interfaces on the page.
        interfaces.forEach { webView.removeJavascriptInterface(it.getJsName()) }
    }

    suspend fun injectSources() {
        // Asset listing runs off the main thread; a null listing counts as no files.
        val names = withContext(Dispatchers.IO) { activity.assets.list(SOURCES_DIR).orEmpty() }
        // Sorted so the run order is fixed, for example "01-a.js" before "02-b.js".
        names.sorted().forEach { webView.evaluateJavaScript(File(SOURCES_DIR, it)) }
    }
}
