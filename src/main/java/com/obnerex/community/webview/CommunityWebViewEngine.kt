/*
 * Sets up the Cordova WebView engine that hosts the community pages. After the Salesforce base
 * engine initializes, it attaches the injected WebView client, chrome client and download
 * listener. It then fixes touch filtering, layering, cookies and WebSettings, and reports the
 * final user agent to the webkit manager. The clients and the download manager are taken through
 * Dagger Lazy, so none of them is created until init calls get().
 */
package com.obnerex.community.webview

import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import com.obnerex.community.dagger.WebActivityComponent
import com.obnerex.community.downloads.CommunityNativeDownloadManager
import com.obnerex.community.interfaces.Logger
import com.salesforce.androidsdk.phonegap.ui.SalesforceWebViewEngine
import dagger.Lazy
import javax.inject.Inject
import org.apache.cordova.CordovaInterface
import org.apache.cordova.CordovaResourceApi
import org.apache.cordova.CordovaWebView
import org.apache.cordova.CordovaWebViewEngine
import org.apache.cordova.NativeToJsMessageQueue
import org.apache.cordova.PluginManager

@WebActivityComponent.WebActivity
class CommunityWebViewEngine @Inject constructor(
    communityWebView: CommunityWebView,
    private val logger: Logger,
    private val lazyWebViewClient: Lazy<CommunityWebViewClient>,
    private val lazyWebChromeClient: Lazy<CommunityWebChromeClient>,
    private val webkitManager: WebkitManager,
    private val lazyDownloadManager: Lazy<CommunityNativeDownloadManager>
) : SalesforceWebViewEngine(communityWebView) {

    @Suppress("DEPRECATION")
    override fun init(
        parentWebView: CordovaWebView,
        cordova: CordovaInterface,
        client: CordovaWebViewEngine.Client,
        resourceApi: CordovaResourceApi,
        pluginManager: PluginManager,
        nativeToJsMessageQueue: NativeToJsMessageQueue
    ) {
        // Runs first, so the configuration below is the last to be written to the WebView.
        super.init(
            parentWebView,
            cordova,
            client,
            resourceApi,
            pluginManager,
            nativeToJsMessageQueue
        )
        webView.run {
            setWebViewClient(lazyWebViewClient.get())
            setWebChromeClient(lazyWebChromeClient.get())
            setDownloadListener(lazyDownloadManager.get())
            // Touches are discarded while another window covers the view.
            setFilterTouchesWhenObscured(true)

            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Third-party cookies are accepted only for this WebView instance.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
            settings.run {
                javaScriptEnabled = true
                setSupportMultipleWindows(true)
                // Compatibility mode lets an HTTPS page load some HTTP subresources instead of
                // blocking all of them.
                mixedContentMode =
                    WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

                // offscreenPreRaster exists only on API 23 (M) and later, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) offscreenPreRaster = true
                userAgentString +=
                    " Cordova/8.1.0 CommunityHybridContainer/1.0 com.example.hybridapp"
                // Called after the append, so the manager receives the extended user agent rather
                // than the default one.
                webkitManager.setVersionFromUserAgent(userAgentString)
            }
        }
    }
}
