// Stands in for the Salesforce Mobile SDK's client manager, REST client, request, response and API
// version. The sign-in service is not rebuilt: a client keeps its account's created records.
package com.salesforce.androidsdk.rest

import android.content.Context
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.accounts.UserAccountManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import org.json.JSONArray
import org.json.JSONObject

class ClientManager(private val context: Context, private val userAccountManager: UserAccountManager) {
    class AccountInfoNotFoundException(message: String) : RuntimeException(message)

    /** Throws [AccountInfoNotFoundException] when [account] is no longer the stored one. */
    fun peekRestClient(account: UserAccount): RestClient {
        val current = userAccountManager.currentUser
        if (current?.userId != account.userId || current.orgId != account.orgId) {
            throw AccountInfoNotFoundException("No stored account for user ${account.userId}")
        }
        return RestClient(current, context)
    }
}

/** Keeps the records it created in preferences, per account. */
class RestClient(val account: UserAccount, context: Context = SalesforceSDKManager.getInstance().appContext) {
    private val prefs = context.getSharedPreferences(
        "sf_records_" + "${account.orgId}_${account.userId}".replace(Regex("\\W"), "_"), Context.MODE_PRIVATE
    )

    /**
     * A create (POST .../sobjects/<type>/) gets a new id, or HTTP 400 DUPLICATES_DETECTED when a
     * record of that type with the same fields exists; the resources of a version answer; anything
     * else HTTP 404. Every call gets HTTP 403 API_DISABLED_FOR_ORG while the org's API is turned off.
     */
    fun sendSync(request: RestRequest): RestResponse = synchronized(RestClient::class.java) {
        if (!prefs.getBoolean("apiEnabled", true)) return error(403, "API_DISABLED_FOR_ORG", "API is disabled")
        if (request.method == "GET" && Regex("/services/data/v[\\d.]+/").matches(request.path)) {
            return RestResponse(200, JSONObject().put("sobjects", request.path + "sobjects").toString())
        }
        val type = Regex("/services/data/v[\\d.]+/sobjects/(\\w+)/?").matchEntire(request.path)?.groupValues?.get(1)
        val body = request.requestBody
        if (request.method != "POST" || type == null || body == null) return error(404, "NOT_FOUND", "Not found")
        val key = type.lowercase() + ":" + JSONObject(body.keys().asSequence().sorted().associateWith { body.get(it).toString() })
        if (prefs.contains(key)) return error(400, "DUPLICATES_DETECTED", "Duplicate detected")
        val count = prefs.getLong("count", 0L) + 1
        val prefix = mapOf("account" to "001", "contact" to "003")[type.lowercase()] ?: "a00"
        val id = prefix + count.toString().padStart(12, '0')
        prefs.edit().putLong("count", count).putString(key, id).commit()
        RestResponse(201, JSONObject().put("id", id).put("success", true).put("errors", JSONArray()).toString())
    }

    /** The org's API setting, which a sign-in service would report. */
    fun setApiEnabled(enabled: Boolean) = prefs.edit().putBoolean("apiEnabled", enabled).commit()

    private fun error(status: Int, code: String, message: String) = RestResponse(status, JSONArray().put(
        JSONObject().put("message", message).put("errorCode", code).put("fields", JSONArray())).toString())
}

class RestRequest(val method: String, val path: String, val requestBody: JSONObject?) {
    companion object {
        @JvmStatic
        fun getRequestForCreate(apiVersion: String, objectType: String, fields: Map<String, Any?>) =
            RestRequest("POST", "/services/data/$apiVersion/sobjects/$objectType/", JSONObject(fields))

        @JvmStatic
        fun getRequestForResources(apiVersion: String) = RestRequest("GET", "/services/data/$apiVersion/", null)
    }
}

class RestResponse(val statusCode: Int, private val body: String) {
    val isSuccess get() = statusCode in 200..299

    fun asString() = body

    fun asInputStream() = body.byteInputStream()
}

object ApiVersionStrings {
    /** The REST API version the app speaks. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getVersionNumber(context: Context) = "v59.0"
}
