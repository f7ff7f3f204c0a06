/*
 * Creates a contact record on the server from a contact the user picked on the device, using the
 * logged-in user's REST client. onContactPicked first checks the picked URI, airplane mode and the
 * built field map, and returns early with a NotImported reason if any of them fails. Only then
 * does it call makeRequest, which posts the fields and parses the JSON reply into an
 * ImportContactResult. That result is then turned into a ContactPickedResult for the caller.
 */
package com.obnerex.community.contacts

import android.content.Context
import android.content.Intent
import android.provider.Settings
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.obnerex.community.sdk.User
import com.salesforce.androidsdk.rest.ApiVersionStrings
import com.salesforce.androidsdk.rest.RestRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContactsFetcherManager(
    private val context: Context,
    private val user: User.LoggedIn
) {

    /**
     * The blocking sendSync call runs on Dispatchers.IO, so callers can invoke this from the main
     * thread.
     */
    internal suspend fun makeRequest(contactFields: Map<String, String>): ImportContactResult =
        withContext(Dispatchers.IO) {
            val restClient = user.restClient
            val response = restClient.sendSync(
                RestRequest.getRequestForCreate(
                    ApiVersionStrings.getVersionNumber(context),
                    "contact",
                    contactFields
                )
            )
            jacksonObjectMapper().run {
                when (response.isSuccess) {
                    true -> readValue<ImportContactResult.Ok>(response.asInputStream())
                    // A failed request answers with a list of errors; only the first one is reported
                    false -> readValue<Array<ImportContactResult.Error>>(response.asInputStream())[0]
                }
            }
        }

    suspend fun onContactPicked(data: Intent?): ContactPickedResult {
        val lastPathSegment = data?.data?.lastPathSegment
            ?: return ContactPickedResult.NotImported.InvalidContactSelection
        // A nonzero airplane-mode flag counts as offline, and the default 0 used when the setting
        // is missing lets the import go ahead.
        val isOffline = Settings.System.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
        if (isOffline) {
            return ContactPickedResult.NotImported.IsOffline
        }
        val contactFields = ContactsFetcherPayloadBuilder().buildPayload(context.contentResolver, lastPathSegment)
        // An empty map from the payload builder is reported as a missing last name, and no network
        // call is made.
        if (contactFields.isEmpty()) {
            return ContactPickedResult.NotImported.NoLastName
        }
        // Only the error code DUPLICATES_DETECTED gets its own result; every other error code is
        // passed on as a NetworkError carrying the server's message and code.
        return when (val response = makeRequest(contactFields)) {
            is ImportContactResult.Ok -> ContactPickedResult.Imported(response.id)
            is ImportContactResult.Error -> when (response.errorCode) {
                "DUPLICATES_DETECTED" -> ContactPickedResult.NotImported.DuplicateContact
                else -> ContactPickedResult.NotImported.NetworkError(response.message, response.errorCode)
            }
        }
    }
}
