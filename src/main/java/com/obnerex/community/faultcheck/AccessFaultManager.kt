package com.obnerex.community.faultcheck

import android.content.Context
import com.obnerex.community.sdk.User
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.rest.ApiVersionStrings
import com.salesforce.androidsdk.rest.RestRequest
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks that the signed-in user may use the community's API.
 */
@Singleton
class AccessFaultManager @Inject constructor(
    private val context: Context,
    private val userManager: UserManager
) {

    sealed class AccessResult {
        object Granted : AccessResult()
        data class Denied(val reason: String) : AccessResult()
    }

    /**
     * A guest uses no API, so it is granted. A signed-in user's client asks for the list of REST
     * resources, the lightest request that needs API access; a refusal is denied with the
     * server's answer as the reason. A request that fails on the way says nothing about access
     * (connectivity has its own check), so it counts as granted. Runs on the IO dispatcher because
     * sendSync blocks.
     */
    suspend fun performApiAccessCheck(): AccessResult = when (val user = userManager.user) {
        is User.Guest -> AccessResult.Granted
        is User.LoggedIn -> withContext(Dispatchers.IO) {
            try {
                // Blocks the thread, hence the IO dispatcher above.
                val response = user.restClient.sendSync(
                    RestRequest.getRequestForResources(ApiVersionStrings.getVersionNumber(context))
                )
                if (response.isSuccess) {
                    AccessResult.Granted
                } else {
                    // The whole error body becomes the reason; an empty body gives an empty
                    // reason.
                    AccessResult.Denied(response.asInputStream().bufferedReader().use { it.readText() })
                }
            } catch (e: IOException) {
                // Only IOException counts as granted; any other exception reaches the caller.
                AccessResult.Granted
            }
        }
    }
}
