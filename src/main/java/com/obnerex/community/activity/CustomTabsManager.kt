/*
 * Opens links for the communities web view. A web URL goes to an installed app whose filter
 * matches the link down to its path, and to a Custom Tab otherwise; any other location goes to a
 * plain ACTION_VIEW intent. As a lifecycle observer, the class binds to Chrome's Custom Tabs
 * service on start, keeps the session it is given, and unbinds on stop. Each outcome is recorded
 * through the delegated marker scope.
 */
package com.obnerex.community.activity

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.obnerex.community.ailtn.SessionManager
import com.obnerex.community.app.toast
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.markError
import com.obnerex.community.uri.Location
import com.obnerex.community.uri.getAndroidUri
import com.shell.sitibv.myjiffylube.R
import org.json.JSONObject

class CustomTabsManager(
    private val activity: CommunitiesWebviewActivity,
    internal val sessionManager: SessionManager,
    markerScope: MarkerScope<GlobalMarker>
) : LifecycleObserver, MarkerScope<GlobalMarker> by markerScope {

    /**
     * Assigned only in install, so ON_STOP must come after an ON_START or uninstall throws on the
     * uninitialized property.
     */
    private lateinit var serviceConnection: CustomTabsServiceConnection
    /**
     * Null until the service connects and again after it disconnects; the Builder accepts a null
     * session, so a tab can still be launched without one.
     */
    internal var session: CustomTabsSession? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun install() {
        serviceConnection = object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(name: ComponentName, client: CustomTabsClient) {
                session = client.newSession(null)
            }

            override fun onServiceDisconnected(name: ComponentName) {
                session = null
            }
        }
        // Binding targets only the Chrome package; until its connection callback runs, session
        // stays null.
        CustomTabsClient.bindCustomTabsService(activity, "com.android.chrome", serviceConnection)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun uninstall() {
        activity.unbindService(serviceConnection)
    }

    suspend fun show(web: Location.Web) = showCustomTab(web)

    suspend fun show(other: Location.Other) = startActivity(other)

    internal suspend fun startActivity(other: Location.Other) {
        // Any Throwable, such as no activity resolving the URI, leads to a toast and an error
        // marker with the same uri attribute as the success path.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, other.uri.getAndroidUri()))
            mark(GlobalMarker.CustomTabsOpenedInExternalApp) {
                attributes(JSONObject().put("uri", other.uri.toString()))
            }
        } catch (throwable: Throwable) {
            toast("There are no installed apps that can open that link.", Toast.LENGTH_LONG)
            markError(GlobalMarker.CustomTabsOpenedInExternalApp) {
                attributes(JSONObject().put("uri", other.uri.toString()))
            }
        }
    }

    internal suspend fun showCustomTab(web: Location.Web) {
        // A handler that matches the link's path takes priority over the Custom Tab.
        if (isAppInstalledForUri(web.url.getAndroidUri())) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, web.url.getAndroidUri())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            mark(GlobalMarker.CustomTabsOpenedInExternalApp) {
                attributes(JSONObject().put("url", web.url.toString()))
            }
            return
        }

        // The tab-shown marker is recorded before the tab is launched.
        mark(GlobalMarker.CustomTabsTabShown) {
            attributes(JSONObject().put("url", web.url.toString()))
        }
        // Uses the current session, which may be null, with colors and animations from resources.
        val customTabsIntent = with(CustomTabsIntent.Builder(session)) {
            setToolbarColor(ContextCompat.getColor(activity, R.color.facadePrimary))
            setSecondaryToolbarColor(ContextCompat.getColor(activity, R.color.primaryDark))
            setShowTitle(true)
            setStartAnimations(activity, R.anim.right_in, androidx.appcompat.R.anim.abc_fade_out)
            setExitAnimations(activity, R.anim.left_in, androidx.appcompat.R.anim.abc_fade_out)
            build()
        }
        customTabsIntent.launchUrl(activity, web.url.getAndroidUri())
    }

    /**
     * Verify if any app able to open a url
     *
     * @param uri Uri to open
     * @return true if app exists otherwise false
     */
    private fun isAppInstalledForUri(uri: Uri): Boolean {
        // MATCH_DEFAULT_ONLY keeps only activities that startActivity could pick for an implicit
        // intent.
        val resolveInfoList: List<ResolveInfo> = activity.packageManager
            .queryIntentActivities(
                Intent(Intent.ACTION_VIEW,uri),
                PackageManager.MATCH_DEFAULT_ONLY
            )

        if (resolveInfoList.isEmpty()) return false

        // Returns true at the first resolver whose match bits include the path category; resolvers
        // that match only by scheme or host fall through to false.
        resolveInfoList.forEach { resolveInfo: ResolveInfo ->
            if (resolveInfo.match.hasFlag(IntentFilter.MATCH_CATEGORY_PATH)) {
                return true
            }
        }

        return false
    }

    /**
     * Infix `and` binds tighter than `==`, so this is true only when every bit of flag is set.
     */
    private fun Int.hasFlag(flag: Int): Boolean = this and flag == flag
}
