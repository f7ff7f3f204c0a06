// Stands in for the Marketing Cloud SDK's configuration and its builder.
package com.salesforce.marketingcloud

import android.content.Context
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions

class MarketingCloudConfig private constructor(
    val applicationId: String,
    val accessToken: String,
    val marketingCloudServerUrl: String,
    val mid: String?,
    val notificationCustomizationOptions: NotificationCustomizationOptions?
) {
    class Builder internal constructor() {
        private var applicationId = ""
        private var accessToken = ""
        private var serverUrl = ""
        private var mid: String? = null
        private var options: NotificationCustomizationOptions? = null

        fun setApplicationId(id: String) = apply { applicationId = id }
        fun setAccessToken(token: String) = apply { accessToken = token }
        fun setMarketingCloudServerUrl(url: String) = apply { serverUrl = url }
        fun setMid(mid: String) = apply { this.mid = mid }
        fun setNotificationCustomizationOptions(options: NotificationCustomizationOptions) = apply { this.options = options }

        /** MarketingCloudSdk.init checks the values. */
        @Suppress("UNUSED_PARAMETER")
        fun build(context: Context) = MarketingCloudConfig(applicationId, accessToken, serverUrl, mid, options)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
