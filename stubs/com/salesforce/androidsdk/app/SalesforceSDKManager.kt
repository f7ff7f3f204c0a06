// Stands in for the Salesforce Mobile SDK's SalesforceSDKManager: account, client and login server
// holders, device id, logout and the developer support dialog.
package com.salesforce.androidsdk.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.webkit.CookieManager
import com.salesforce.androidsdk.accounts.UserAccountManager
import com.salesforce.androidsdk.config.LoginServerManager
import com.salesforce.androidsdk.phonegap.ui.SalesforceWebViewClientHelper
import com.salesforce.androidsdk.rest.ClientManager
import java.util.UUID

class SalesforceSDKManager private constructor(val appContext: Context) {
    val userAccountManager = UserAccountManager(appContext)
    val clientManager = ClientManager(appContext, userAccountManager)
    val loginServerManager = LoginServerManager(appContext)

    /** Made on first use and kept in preferences. */
    val deviceId: String
        get() = synchronized(this) {
            val prefs = appContext.getSharedPreferences("sf_sdk", Context.MODE_PRIVATE)
            prefs.getString("deviceId", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).commit() }
        }

    /** Clears the account, the web cookies and the remembered home page; the caller shows what's next. */
    @Suppress("UNUSED_PARAMETER")
    fun logout(activity: Activity?, showLoginPage: Boolean = true) {
        // Ignores showLoginPage, unlike the Mobile SDK, which starts a new login when it is true.
        userAccountManager.signOut()
        SalesforceWebViewClientHelper.clearAppHome(appContext)
        CookieManager.getInstance().removeAllCookies(null)
    }

    fun showDevSupportDialog(activity: Activity) {
        val user = userAccountManager.currentUser
        val text = "User: ${user?.username ?: "Guest"}\nInstance: ${user?.instanceServer}\n" +
            "Community: ${user?.communityUrl}\nLogin server: ${loginServerManager.selectedLoginServer.url}"
        activity.runOnUiThread {
            AlertDialog.Builder(activity).setTitle("Developer Support").setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show()
        }
    }

    companion object {
        private var instance: SalesforceSDKManager? = null

        /** Idempotent for one application; another application context gets a new manager. */
        @JvmStatic
        fun init(context: Context) = synchronized(this) {
            val app = context.applicationContext ?: context
            if (instance?.appContext !== app) instance = SalesforceSDKManager(app)
        }

        @JvmStatic
        fun getInstance(): SalesforceSDKManager =
            instance ?: throw IllegalStateException("SalesforceSDKManager.init was not called")
    }
}
