/*
 * Sets up push messaging through the Marketing Cloud SDK when a MarketingCloud configuration is
 * supplied, and tracks progress in status. initIfNeeded starts a named FirebaseApp and the SDK
 * from that configuration, fetches an FCM token with retries and hands it to the SDK, then sets a
 * contact key built from the community device id. Without configuration it records a warning
 * marker and sets NotPresent. Each step is traced through markers from the delegated markerScope.
 */
package com.obnerex.community.app

import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.iid.FirebaseInstanceId
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.end
import com.obnerex.community.marker.endError
import com.obnerex.community.marker.endWarn
import com.obnerex.community.marker.markWarn
import com.obnerex.community.marker.start
import com.obnerex.community.push.MarketingCloudPushIntentProvider
import com.obnerex.community.sdk.CommunitySDKManager
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.mysalesforce.facade.dsl.v3.facade.features.MarketingCloud
import com.shell.sitibv.myjiffylube.R
import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.retryWhen

class MarketingCloudManager(
        private val application: Application,
        private val sdkManager: CommunitySDKManager,
        private val marketingCloud: MarketingCloud?,
        markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {
    /**
     * Reading this before initIfNeeded has assigned it throws, because it is lateinit. It stays
     * Registering when the token fetch fails with a non-I/O error. Registered is set later, from
     * the SDK callback.
     */
    lateinit var status: Status
        private set

    sealed class Status {
        object NotPresent : Status()
        object Registering : Status()
        data class Registered(val deviceId: String, val contactKey: String) : Status()
    }

    suspend fun initIfNeeded() {
        marketingCloud?.let {
            status = Status.Registering
            FirebaseApp.initializeApp(application, getFirebaseOptions(it), "MarketingCloudSdk")
            MarketingCloudSdk.init(
                    application,
                    getMarketingCloudConfig(it),
                    MarketingCloudSdk.InitializationListener { }
            )

            // Fetch the FCM token, retrying with backoff on I/O failures; any other failure ends the init
            runCatching { flow<Unit> {
                start(GlobalMarker.MarketingCloudFirebaseTokenReceived)

                val token =
                        FirebaseInstanceId.getInstance()
                                .getToken(it.firebase.serverToken, "FCM")

                // A null token ends the marker as an error without retrying. The flow still
                // completes normally, so listenForRegistration runs anyway.
                token?.let { t ->
                    end(GlobalMarker.MarketingCloudFirebaseTokenReceived)
                    MarketingCloudSdk.requestSdk { sdk -> sdk.pushMessageManager.setPushToken(t) }
                } ?: endError(GlobalMarker.MarketingCloudFirebaseTokenReceived)
            }.retryWhen { cause, attempt ->
                if (cause !is IOException) {
                    // Returning false makes retryWhen rethrow the cause out of collect.
                    // runCatching captures it, and onFailure's non-local return leaves
                    // initIfNeeded, which skips registration.
                    endError(GlobalMarker.MarketingCloudFirebaseTokenReceived) {
                        hint = cause.toString()
                    }

                    return@retryWhen false
                }

                endWarn(GlobalMarker.MarketingCloudFirebaseTokenReceived) {
                    hint = cause.toString()
                }

                // I/O failures retry with no attempt limit. The attempt count starts at 0 for the
                // first retry, and the wait is computed with bounds of 1 second and 5 minutes.
                delay(exponentialBackoff(attempt, initialDelayMillis = 1_000L, maxDelayMillis = 5 * 60 * 1_000L))

                true
            }.collect() }.onFailure { return }

            listenForRegistration()
        } ?: run {
            // Only a warning is recorded here. The SDK and Firebase are not started at all.
            markWarn(GlobalMarker.MarketingCloudInitialized) {
                hint = "The facade has not marketingCloud configured"
            }
            status = Status.NotPresent
        }
    }

    private fun listenForRegistration() {
        // The edit and the status update happen inside the callback, so they run only once the SDK
        // delivers an instance.
        MarketingCloudSdk.requestSdk { sdk ->
            val registrationManager = sdk.registrationManager
            registrationManager
                    .edit()
                    .setContactKey("community:${sdkManager.deviceId}")
                    .commit()

            // The !! relies on the commit above having set the key. For example, a community
            // deviceId of "abc" gives contact key "community:abc".
            status = Status.Registered(registrationManager.deviceId, registrationManager.contactKey!!)
        }
    }

    private fun getFirebaseOptions(marketingCloud: MarketingCloud): FirebaseOptions {
        val facadeFirebase = marketingCloud.firebase

        return FirebaseOptions.Builder()
                .setApplicationId(facadeFirebase.applicationId)
                .setApiKey(facadeFirebase.apiKey)
                .setProjectId(facadeFirebase.projectId)
                .build()
    }

    /**
     * appId and serverUrl are converted to strings for the builder. Notifications use the app's
     * push icon and MarketingCloudPushIntentProvider, and the third option is left null.
     */
    private fun getMarketingCloudConfig(marketingCloud: MarketingCloud): MarketingCloudConfig {
        val pushApp = marketingCloud.pushApp

        return MarketingCloudConfig.builder()
                .setApplicationId(pushApp.appId.toString())
                .setAccessToken(pushApp.accessToken)
                .setMarketingCloudServerUrl(pushApp.serverUrl.toString())
                .setMid(pushApp.mid)
                .setNotificationCustomizationOptions(
                        NotificationCustomizationOptions.create(
                                R.drawable.ic_push_notification,
                                MarketingCloudPushIntentProvider(),
                                null
                        )
                )
                .build(application)
    }
}
