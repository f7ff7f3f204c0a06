/*
 * Handles navigation, request and page events for the community WebView on top of the Salesforce
 * SDK client. Each navigation is checked locally first: error-page URLs, front-door and logout
 * locations are handled here, and anything else goes to the superclass. When the superclass throws
 * AccountInfoNotFoundException, the user is logged out and the activity is recreated. Each
 * resource request passes through the supercharger, which may serve a local response and also
 * records the request. On page commit the JS sources are injected, on page finish the home page is
 * recorded once, and load errors go to errorHandler.
 */
package com.obnerex.community.webview

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.toast
import com.obnerex.community.dagger.WebActivityComponent
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerManager
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.markWarn
import com.obnerex.community.sdk.UserManager
import com.obnerex.community.supercharger.WebviewSuperCharger
import com.obnerex.community.uri.Location
import com.obnerex.community.uri.getJavaUri
import com.obnerex.community.uri.matchLocation
import com.salesforce.androidsdk.config.BootConfig
import com.salesforce.androidsdk.phonegap.ui.SalesforceWebViewClient
import com.salesforce.androidsdk.phonegap.ui.SalesforceWebViewClientHelper
import com.salesforce.androidsdk.rest.ClientManager
import java.net.URI
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@WebActivityComponent.WebActivity
class CommunityWebViewClient(
    parentEngine: CommunityWebViewEngine,
    private val activity: CommunitiesWebviewActivity,
    val logger: Logger,
    private val userManager: UserManager,
    private val superCharger: WebviewSuperCharger,
    private val jsInterfaceManager: JsInterfaceManager,
    private val bootConfig: BootConfig,
    private val markerScope: MarkerScope<GlobalMarker>,
    private val errorHandler: WebViewClientErrorHandler
) : SalesforceWebViewClient(parentEngine), MarkerScope<GlobalMarker> {

    /**
     * Set the first time onPageFinished reports a home page, so that happens at most once for each
     * client instance.
     */
    var onHomePage = false

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // Runs only when both request and error are present. The java.net.URI is rebuilt from the
        // scheme, scheme-specific part and fragment; the three-argument constructor quotes
        // characters that a plain parse would reject.
        if (request != null && error != null) errorHandler.onError(
            URI(
                request.url.scheme,
                request.url.schemeSpecificPart,
                request.url.fragment
            ),
            error.errorCode,
            error.description?.toString()
        )
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        // Unlike the request-based overload, this one calls the error handler inside the
        // activity's coroutine scope rather than directly.
        if (failingUrl != null) activity.launch { errorHandler.onError(URI(failingUrl), errorCode, description) }
    }

    @Suppress("OverridingDeprecatedMember")
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (request == null) return null
        // A null result lets the WebView load the resource from the network as usual.
        val intercepted: WebResourceResponse? = superCharger.interceptFile(request)
        // addResponse suspends, so runBlocking holds the WebView's request thread until the
        // request is recorded, and only then returns the intercepted response.
        runBlocking { superCharger.addResponse(request) }
        return intercepted
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Converts the request to its URL string so both overloads share one path.
        return shouldOverrideUrlLoading(view, request?.url.toString())
    }

    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = runBlocking {
        // A non-null local decision is returned as is; null falls through to the SDK's handling.
        shouldOverrideUrlLoading(Uri.parse(url))?.run {
            return@runBlocking this
        }

        return@runBlocking try {
            // The SDK client may throw when no account info is stored, which is caught below.
            super.shouldOverrideUrlLoading(view, url)
        } catch (e: ClientManager.AccountInfoNotFoundException) {
            // Missing account info: log out and restart the activity
            markWarn(GlobalMarker.CommunityOverrideUrlLoading) {
                withMessage { "AccountInfoNotFoundException error handled via logout in CommunityWebViewClient" }
            }
            toast("The application has recovered from an internal error.", Toast.LENGTH_LONG)
            userManager.logout(activity)
            activity.recreate()
            // The activity is already recreated, so false simply leaves this load to the WebView.
            false
        }
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        // Injection is launched without waiting, so the superclass call below runs before it
        // completes.
        activity.launch { jsInterfaceManager.injectSources() }
        super.onPageCommitVisible(view, url)
    }

    // Marks the first finished page as the app home when none is cached yet
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Skipped when the SDK already has a cached app home.
        if (!onHomePage && !SalesforceWebViewClientHelper.hasCachedAppHome(activity)) {
            onHomePage = true
            SalesforceWebViewClientHelper.onHomePage(activity, view, url)
        }
    }

    // Returns true when the url is handled here, null to fall through to the default handling
    private fun shouldOverrideUrlLoading(url: Uri?): Boolean? {
        return url?.run {
            // A URL whose text ends with the configured error page is claimed (true), so the
            // WebView does not navigate to it.
            if (toString().endsWith(bootConfig.errorPage)) return true
            when (matchLocation(getJavaUri())) {
                Location.FrontDoor -> {
                    // The front door reloads the activity at the configured start page.
                    activity.refresh(bootConfig.startPage)
                    true
                }
                Location.Logout -> {
                    userManager.logout(activity)
                    true
                }
                else -> null
            }
        }
    }

    /**
     * Lets markWarn in this class report through the injected marker scope's manager.
     */
    override val markerManager: MarkerManager<GlobalMarker> get() = markerScope.markerManager
}
