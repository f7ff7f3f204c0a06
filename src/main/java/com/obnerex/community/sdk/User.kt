package com.obnerex.community.sdk

import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.rest.RestClient

/**
 * Who uses the app: a signed-in account with its REST client, or a guest. Both record their
 * events through their own analytics manager.
 */
sealed class User {
    /**
     * Each user carries its own manager, so events stay with the user who made them.
     */
    abstract val analyticsManager: SalesforceAnalyticsManager

    class LoggedIn(
        val account: UserAccount,
        val restClient: RestClient,
        override val analyticsManager: SalesforceAnalyticsManager
    ) : User()

    /**
     * A guest has no account and no REST client.
     */
    class Guest(override val analyticsManager: SalesforceAnalyticsManager) : User()
}
