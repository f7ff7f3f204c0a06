// Stands in for the Salesforce Mobile SDK's SalesforceAnalyticsManager: a user's analytics, whose
// events live under filesDir/analytics/<user id or "guest">/, and the device and app attributes.
package com.salesforce.androidsdk.analytics

import android.os.Build
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.manager.AnalyticsManager
import com.salesforce.androidsdk.analytics.store.EventStoreManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import java.io.File
import org.json.JSONObject

class SalesforceAnalyticsManager private constructor(account: UserAccount?) {
    val analyticsManager = AnalyticsManager(EventStoreManager(File(
        SalesforceSDKManager.getInstance().appContext.filesDir,
        "analytics/" + (account?.userId?.replace(Regex("\\W"), "_") ?: "guest")
    )))

    companion object {
        /** The events are files, so instances for one user share them. */
        @JvmStatic
        fun getInstance(account: UserAccount?) = SalesforceAnalyticsManager(account)

        /** Null when the SDK is not initialised or the package can't be read. */
        @JvmStatic
        fun getDeviceAppAttributes(): DeviceAppAttributes? = runCatching {
            val sdk = SalesforceSDKManager.getInstance()
            val context = sdk.appContext
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            DeviceAppAttributes(JSONObject()
                .put("appName", context.applicationInfo.loadLabel(context.packageManager).toString())
                .put("appVersion", info.versionName).put("osName", "android")
                .put("osVersion", Build.VERSION.RELEASE).put("deviceModel", Build.MODEL)
                .put("deviceId", sdk.deviceId))
        }.getOrNull()
    }
}

class DeviceAppAttributes(private val json: JSONObject) {
    fun toJson() = JSONObject(json.toString())
}
