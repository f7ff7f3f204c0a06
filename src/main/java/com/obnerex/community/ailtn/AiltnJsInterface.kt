/*
 * Exposes a JavaScript bridge named "_NativeAiltn" to the community web page. The page uses it to
 * read device and connection attributes, to report that it has finished bootstrapping, and to
 * drive AILTN event uploads through AiltnSendLogsHandler. A one-shot deferred records the
 * bootstrap, so native code can suspend in awaitCommunityLoaded until webAppBootstrapDone runs.
 * Upload results go to handlePayloadResponse, where a null id means failure.
 */
package com.obnerex.community.ailtn

import android.webkit.JavascriptInterface
import com.obnerex.community.dagger.WebActivityComponent
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.sdk.User
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

@WebActivityComponent.WebActivity
class AiltnJsInterface(
    val logger: Logger,
    private val networkConnectivity: NetworkConnectivity,
    private val ailtnSendLogsHandler: AiltnSendLogsHandler,
    private val userManager: UserManager,
    private val scope: CoroutineScope,
    markerScope: MarkerScope<GlobalMarker>
) : JsInterface, MarkerScope<GlobalMarker> by markerScope {

    /**
     * A CompletableDeferred completes at most once, so repeated bootstrap calls leave it completed
     * and never reset it.
     */
    private val communityLoaded = CompletableDeferred<Unit>()

    /**
     * Suspends until the [communityLoaded] is completed.
     */
    suspend fun awaitCommunityLoaded() {
        communityLoaded.await()
    }

    override fun getJsName() = "_NativeAiltn"

    /**
     * Returns device attributes in JSON format.
     *
     * @return A JSON string containing device attributes.
     * @throws JSONException if there's an error creating the JSON object.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun deviceAttributes(): String {
        // Any throwable raised while reading the attributes falls back to an empty object, so the
        // page still receives the load time and connection type.
        val attributes = try {
            // Only logged-in users query the analytics manager; guests start from an empty object.
            when (userManager.user) {
                is User.LoggedIn -> {
                    SalesforceAnalyticsManager.getDeviceAppAttributes()
                        ?.toJson()
                        ?: run {
                            logger.w("deviceAttributes: No device attributes found")
                            JSONObject()
                        }
                }

                is User.Guest -> {
                    JSONObject()
                }
            }
        } catch (e: Throwable) {
            logger.e("deviceAttributes: Could not get device attributes", e)
            JSONObject()
        }
        // For a guest on WiFi before a load time is set, the result is
        // {"nativeLoadTime":-1,"connectionType":"Wifi"}. Either key overwrites a same-named key
        // that came from the device attributes.
        return attributes
            .put("nativeLoadTime", nativeLoadTime)
            .put(
                "connectionType",
                when (networkConnectivity.connection) {
                    // The when covers each listed Connection value, mapping it to the label the
                    // page receives.
                    NetworkConnectivity.Connection.Unknown -> "Unknown"
                    NetworkConnectivity.Connection.NoConnection -> "No connection"
                    NetworkConnectivity.Connection.WiFi -> "Wifi"
                    NetworkConnectivity.Connection.TwoG -> "2G"
                    NetworkConnectivity.Connection.ThreeG -> "3G"
                    NetworkConnectivity.Connection.FourG -> "4G"
                }
            ).toString()
    }

    @JavascriptInterface
    fun webAppBootstrapDone() {
        // The launch returns immediately, so the deferred below completes without waiting for this
        // call.
        scope.launch {
            WebAppBootstrapDone()
        }
        // This resumes every caller suspended in awaitCommunityLoaded.
        communityLoaded.complete(Unit)
        logger.i("The community has been loaded")
    }

    /**
     * Called by the community on WebEvent eventName `webAppReadyToReceiveAILTN`
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun webAppReadyToReceiveAILTN() {
        logger.i("The community has published a webAppReadyToReceiveAILTN event")
        // Payloads are sent only after the page signals that it can receive them.
        ailtnSendLogsHandler.sendEventPayload()
    }

    /**
     * Called by the community on WebEvent eventName `ailtnUploadComplete`
     */
    @JavascriptInterface
    fun ailtnUploadComplete(txnId: String?) {
        logger.i("The AILTN event upload has completed")
        // A null txnId from the page reaches the handler in the same form as the failure path
        // below.
        ailtnSendLogsHandler.handlePayloadResponse(txnId)
    }

    /**
     * Called by the community on WebEvent eventName `ailtnUploadFailed`
     */
    @JavascriptInterface
    fun ailtnUploadFailed(error: String?) {
        logger.e("Error uploading AILTN events: ${error ?: "Unknown"}")
        ailtnSendLogsHandler.handlePayloadResponse(null) // `null` indicates failure here
    }

    /**
     * This stays -1 until assigned and is reported as is in deviceAttributes.
     */
    internal var nativeLoadTime = -1L
}
