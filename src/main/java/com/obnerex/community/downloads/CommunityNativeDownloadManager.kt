package com.obnerex.community.downloads

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import com.mobilecommunities.facade.extensions.toLogin
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.await
import com.obnerex.community.dagger.WebActivityComponent
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.playground.PlaygroundManager
import com.obnerex.community.sdk.User
import com.obnerex.community.sdk.UserManager
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The community web view's download handling: a signed-in user's file goes to the platform's
 * download service; a guest is asked to log in first.
 */
@WebActivityComponent.WebActivity
class CommunityNativeDownloadManager @Inject constructor(
    val activity: CommunitiesWebviewActivity,
    private val userManager: UserManager,
    private val playgroundManager: PlaygroundManager,
    private val scope: CoroutineScope,
    private val logger: Logger,
    markerScope: MarkerScope<GlobalMarker>
) : DownloadListener, MarkerScope<GlobalMarker> by markerScope {

    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        contentLength: Long
    ) {
        // A guest downloads nothing here; at most a prompt is shown.
        when (userManager.user) {
            is User.LoggedIn -> enqueue(url, userAgent, contentDisposition, mimeType)
            is User.Guest -> scope.launch { promptForLogin(scope) }
        }
    }

    /**
     * Queues the file with the page's cookies and user agent, under the name the page suggests, in
     * the app's Downloads folder (no storage permission needed); returns the download's id.
     */
    internal fun enqueue(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?): Long {
        // e.g. a URL ending in report.pdf with no Content-Disposition gives report.pdf.
        val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(mimeType)
            .setTitle(fileName)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, fileName)
        // The download service makes its own request, so without the page's cookies a file behind
        // the session would be fetched unauthenticated.
        CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
        // The server sees the same client as the web view.
        userAgent?.let { request.addRequestHeader("User-Agent", it) }
        logger.i("Downloading $fileName ($mimeType)")
        // Returns at once; the service downloads in the background and notifies on completion.
        return activity.getSystemService(DownloadManager::class.java).enqueue(request)
    }

    /**
     * Ends the guest session and opens the community's login page in the web view; the download
     * is not resumed, the user starts it again once signed in.
     */
    internal suspend fun logIn() {
        // The logout is awaited before loading, so the login page never opens under the guest
        // session.
        userManager.logout(activity, showLoginPage = true).await()
        // The login page is derived from the unauthenticated start URL.
        val loginPage = playgroundManager.getUnauthenticatedStartUrl().toLogin.toString()
        logger.i("Opening the login page for a download: $loginPage")
        activity.lazyCommunityWebView.get().loadUrl(loginPage)
    }
}
