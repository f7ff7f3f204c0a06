package com.obnerex.community.sdk

import android.app.Activity
import com.obnerex.community.interfaces.Logger
import com.salesforce.androidsdk.analytics.SalesforceAnalyticsManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.rest.ClientManager
import java.util.concurrent.Callable
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds the current [User], read from the SDK's current account. The value is kept until
 * [refresh] or [logout] reads it again.
 */
@Singleton
class UserManager @Inject constructor(private val logger: Logger) {

    /**
     * Volatile so that a write on one thread is seen on others. Two threads reading on first use
     * may both call read(), and the last write stays.
     */
    @Volatile
    private var current: User? = null

    /**
     * Read on first use rather than at construction, so the SDK may be set up after this class.
     */
    val user: User
        get() = current ?: read().also { current = it }

    /**
     * Needed after a sign-in or account switch, since user keeps its value until then.
     */
    fun refresh() {
        current = read()
    }

    /**
     * Logs out through the SDK and then reads the user again. The work runs on the caller's thread
     * before this returns; a failure is kept in the future and thrown by get() or await().
     */
    fun logout(activity: Activity?, showLoginPage: Boolean = true): Future<Unit> =
        FutureTask<Unit>(Callable {
            // Logout comes before refresh, so user holds the post-logout state when the future
            // completes.
            SalesforceSDKManager.getInstance().logout(activity, showLoginPage)
            refresh()
        }).also { it.run() }

    /**
     * An account whose client cannot be had is treated as a guest.
     */
    private fun read(): User {
        val sdk = SalesforceSDKManager.getInstance()
        val account = sdk.userAccountManager.currentUser
        // Asked before the null check, so a guest gets its manager from the same call.
        val analyticsManager = SalesforceAnalyticsManager.getInstance(account)
        return if (account == null) {
            User.Guest(analyticsManager)
        } else try {
            // peekRestClient can throw AccountInfoNotFoundException, as the catch shows.
            User.LoggedIn(account, sdk.clientManager.peekRestClient(account), analyticsManager)
        } catch (e: ClientManager.AccountInfoNotFoundException) {
            // Only a warning, since the app carries on as a guest.
            logger.w("No client for the current account, so the user is a guest")
            User.Guest(analyticsManager)
        }
    }
}
