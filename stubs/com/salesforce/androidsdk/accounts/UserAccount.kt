// Stands in for the Salesforce Mobile SDK's signed-in account and its account manager.
package com.salesforce.androidsdk.accounts

import android.content.Context
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.net.URL

data class UserAccount(
    val userId: String,
    val orgId: String,
    val username: String,
    val instanceServer: String,
    val communityUrl: String?
)

/** Keeps the current account in preferences, so it survives a restart; none until [signIn]. */
class UserAccountManager internal constructor(context: Context) {
    private val prefs = context.getSharedPreferences("sf_accounts", Context.MODE_PRIVATE)
    private val mapper = jacksonObjectMapper()

    val currentUser: UserAccount?
        get() = prefs.getString("current", null)?.let { mapper.readValue(it) }

    /** The instance server must be an http(s) URL. */
    fun signIn(account: UserAccount) {
        require(URL(account.instanceServer).protocol.startsWith("http")) { account.instanceServer }
        prefs.edit().putString("current", mapper.writeValueAsString(account)).commit()
    }

    fun signOut() {
        prefs.edit().remove("current").commit()
    }
}
