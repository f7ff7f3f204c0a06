// Stands in for the Salesforce Mobile SDK's SalesforceDroidGapActivity: the Cordova activity that
// hands the current user's REST client to onResume(client) and loads the first page.
package com.salesforce.androidsdk.phonegap.ui

import android.os.Bundle
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.config.BootConfig
import com.salesforce.androidsdk.rest.RestClient
import java.net.URI
import org.apache.cordova.CordovaActivity

open class SalesforceDroidGapActivity : CordovaActivity() {
    val bootConfig: BootConfig by lazy { BootConfig.getBootConfig(this) }

    /** The current user's client; null for a guest. */
    val restClient: RestClient?
        get() = SalesforceSDKManager.getInstance().run { userAccountManager.currentUser?.let(clientManager::peekRestClient) }

    private var pageLoaded = false
    private var pageUserId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        SalesforceSDKManager.init(applicationContext)
        super.onCreate(savedInstanceState)
        // The views exist from here on, before the first page loads.
        init()
    }

    /**
     * Hands the current client to onResume(client), then the first time loads the start page, later
     * calls [onUserSwitched] when another user is current than the page was loaded for.
     */
    override fun onResume() {
        super.onResume()
        if (isFinishing) return
        val client = restClient
        onResume(client)
        if (!pageLoaded) {
            load(null)
        } else if (client?.account?.userId != pageUserId) {
            pageUserId = client?.account?.userId
            onUserSwitched()
        }
    }

    open fun onResume(client: RestClient?) {
    }

    open fun getUnauthenticatedStartPage(): String = bootConfig.unauthenticatedStartPage

    /** Loads the current user's start page. */
    open fun onUserSwitched() = load(null)

    /** Loads [url], or the current user's start page when it is null. */
    open fun refresh(url: String?) = load(url)

    /** Not through [refresh], whose overrides act on refreshes, which a first load is not. */
    private fun load(url: String?) {
        val account = SalesforceSDKManager.getInstance().userAccountManager.currentUser
        pageLoaded = true
        pageUserId = account?.userId
        loadUrl(url ?: account?.let { startPage(it.communityUrl ?: it.instanceServer) } ?: getUnauthenticatedStartPage())
    }

    /** The boot config's start page resolved against [base]. */
    private fun startPage(base: String) = runCatching {
        URI(base.trimEnd('/') + "/").resolve(bootConfig.startPage).toString()
    }.getOrDefault(bootConfig.startPage)
}
