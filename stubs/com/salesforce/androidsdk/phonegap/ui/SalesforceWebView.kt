// Stands in for the Salesforce Mobile SDK's hybrid web view, engine, client and client helper:
// Cordova's System* classes plus the hooks the app overrides.
package com.salesforce.androidsdk.phonegap.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.salesforce.androidsdk.app.SalesforceSDKManager
import org.apache.cordova.*
import org.apache.cordova.engine.*

open class SalesforceWebView(context: Context) : SystemWebView(context) {
    open fun setWebViewClient(parentEngine: SalesforceWebViewEngine?) {
        if (parentEngine != null) webViewClient = SalesforceWebViewClient(parentEngine)
    }
}

open class SalesforceWebViewEngine(webView: SystemWebView) : SystemWebViewEngine(webView) {
    override fun init(
        parentWebView: CordovaWebView,
        cordova: CordovaInterface,
        client: CordovaWebViewEngine.Client,
        resourceApi: CordovaResourceApi,
        pluginManager: PluginManager,
        nativeToJsMessageQueue: NativeToJsMessageQueue
    ) {
        super.init(parentWebView, cordova, client, resourceApi, pluginManager, nativeToJsMessageQueue)
        (webView as? SalesforceWebView)?.setWebViewClient(this)
    }
}

open class SalesforceWebViewClient(parentEngine: SalesforceWebViewEngine) : SystemWebViewClient(parentEngine) {
    /** Signed in when this client was made. */
    private val account = runCatching { SalesforceSDKManager.getInstance().userAccountManager.currentUser }.getOrNull()

    /** A URL of that account's instance or community throws AccountInfoNotFoundException once the account is gone. */
    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        val host = url?.let { Uri.parse(it).host }
        account?.let { account ->
            if (host != null && listOfNotNull(account.instanceServer, account.communityUrl).any { Uri.parse(it).host == host }) {
                SalesforceSDKManager.getInstance().clientManager.peekRestClient(account)
            }
        }
        return super.shouldOverrideUrlLoading(view, url)
    }
}

/** Remembers the app's home page URL in preferences. */
object SalesforceWebViewClientHelper {
    private fun prefs(context: Context) = context.getSharedPreferences("sf_app_home", Context.MODE_PRIVATE)

    @JvmStatic
    fun hasCachedAppHome(context: Context) = prefs(context).contains("url")

    @JvmStatic
    fun onHomePage(activity: Activity, view: WebView?, url: String?) {
        prefs(activity).edit().putString("url", url ?: view?.url ?: return).apply()
    }

    internal fun clearAppHome(context: Context) = prefs(context).edit().remove("url").commit()
}
