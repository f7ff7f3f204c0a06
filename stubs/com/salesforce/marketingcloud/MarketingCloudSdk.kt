// Stands in for the Marketing Cloud SDK's entry point and its push and registration managers. The
// push service can't be had: init checks and keeps the config; the managers keep their values in
// preferences.
package com.salesforce.marketingcloud

import android.content.Context
import android.content.SharedPreferences
import java.net.URL
import java.util.UUID

class MarketingCloudSdk private constructor(context: Context, val config: MarketingCloudConfig) {
    private val prefs = context.getSharedPreferences("mc_sdk", Context.MODE_PRIVATE)
    val pushMessageManager = PushMessageManager(prefs)
    val registrationManager = RegistrationManager(prefs)

    class InitializationStatus(val isUsable: Boolean, val message: String?)

    fun interface InitializationListener {
        fun complete(status: InitializationStatus)
    }

    companion object {
        private var instance: MarketingCloudSdk? = null
        private val waiting = mutableListOf<(MarketingCloudSdk) -> Unit>()

        /** Keeps a usable [config], reports to [listener], then serves the requestSdk calls that waited. */
        @JvmStatic
        fun init(context: Context, config: MarketingCloudConfig, listener: InitializationListener) {
            val problem = when {
                config.applicationId.isBlank() -> "No application id"
                config.accessToken.isBlank() -> "No access token"
                runCatching { URL(config.marketingCloudServerUrl) }.isFailure -> "Bad server URL"
                else -> null
            }
            val ready = synchronized(this) {
                if (problem != null) return@synchronized emptyList()
                instance = MarketingCloudSdk(context.applicationContext ?: context, config)
                waiting.toList().also { waiting.clear() }
            }
            listener.complete(InitializationStatus(problem == null, problem))
            instance?.let { sdk -> ready.forEach { it(sdk) } }
        }

        /** Runs [ready] now when initialised, otherwise once init succeeds. */
        @JvmStatic
        fun requestSdk(ready: (MarketingCloudSdk) -> Unit) {
            val sdk = synchronized(this) { instance.also { if (it == null) waiting += ready } } ?: return
            ready(sdk)
        }
    }
}

class PushMessageManager internal constructor(private val prefs: SharedPreferences) {
    val pushToken: String? get() = prefs.getString("pushToken", null)

    fun setPushToken(token: String) = prefs.edit().putString("pushToken", token).commit()
}

class RegistrationManager internal constructor(private val prefs: SharedPreferences) {
    /** Made on first use, stable afterwards. */
    val deviceId: String
        get() = synchronized(prefs) {
            prefs.getString("deviceId", null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString("deviceId", it).commit() }
        }

    val contactKey: String? get() = prefs.getString("contactKey", null)

    fun edit() = Editor()

    inner class Editor internal constructor() {
        private var contactKey: String? = null

        fun setContactKey(key: String) = apply { contactKey = key }

        /** Stores what was set; false for a blank contact key. */
        fun commit(): Boolean = contactKey?.let { it.isNotBlank() && prefs.edit().putString("contactKey", it).commit() } ?: true
    }
}
