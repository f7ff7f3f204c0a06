package com.obnerex.community.sdk

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.playground.PlaygroundManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The few SDK calls the rest of the app makes, kept behind one class.
 */
@Singleton
class CommunitySDKManager @Inject constructor(
    private val userManager: UserManager,
    private val playgroundManager: PlaygroundManager,
    private val logger: Logger
) {
    /**
     * Reads the SDK singleton, so it needs the SDK set up first.
     */
    val deviceId: String
        get() = SalesforceSDKManager.getInstance().deviceId

    /**
     * The future that UserManager.logout returns is dropped here, so a failure in it goes unseen.
     */
    fun logout(activity: Activity?) {
        userManager.logout(activity)
    }

    /**
     * Opens [url] (the community's start page when null) in the device's browser, outside the
     * app's session. The new task flag lets an application context start it.
     */
    fun showSessionlessWebBrowser(context: Context, url: String?) {
        // Only null is replaced; an empty string is parsed as given.
        val target = url ?: playgroundManager.getUnauthenticatedStartUrl().toString()
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(target)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: ActivityNotFoundException) {
            // The failure is only logged, and the caller is not told.
            logger.e("No browser can open the community", e)
        }
    }
}
