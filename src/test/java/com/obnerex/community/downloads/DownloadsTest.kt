/*
 * Checks what the community web view's download listener does with a PDF link. For a signed-in
 * account, the request reaches DownloadManager with the file name, type, cookie and user agent.
 * For a guest, an alert asks the user to log in: cancel queues nothing, and accept loads the login
 * page. Downloads are triggered by calling the listener held by the web view shadow, and results
 * are read from the DownloadManager shadow and the latest AlertDialog.
 */
package com.obnerex.community.downloads

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.os.Looper
import android.webkit.CookieManager
import com.obnerex.community.idleUntil
import com.obnerex.community.dagger.CommunityLibraryInjector
import com.obnerex.community.startCommunityScreen
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val url = "https://community.example.com/s/files/report"
    /**
     * The expected title and file name both come from this header's filename.
     */
    private val disposition = "attachment; filename=\"report.pdf\""

    @Test
    fun signedInDownloadIsQueuedWithNameTypeAndSession() {
        SalesforceSDKManager.getInstance().userAccountManager.signIn(
            UserAccount("005A1", "00DA1", "user@example.com", "http://localhost:8091", null)
        )
        val activity = startCommunityScreen().get()
        // The session cookie set for the URL must be copied into the request's Cookie header.
        CookieManager.getInstance().setCookie(url, "sid=s1")
        shadowOf(activity.lazyCommunityWebView.get()).downloadListener
            .onDownloadStart(url, "Agent/1", disposition, "application/pdf", 10)

        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(url, request.uri.toString())
        assertEquals("application/pdf", request.mimeType)
        assertEquals("report.pdf", request.title)
        assertEquals("report.pdf", request.destination.lastPathSegment)
        // Headers arrive as pairs, so they are turned into a map keyed by name.
        val headers = request.requestHeaders.associate { it.first to it.second }
        assertTrue(headers["Cookie"].orEmpty().contains("sid=s1"))
        assertEquals("Agent/1", headers["User-Agent"])
    }

    @Test
    fun guestIsAskedToLogInAndCancelDownloadsNothing() {
        val activity = startCommunityScreen().get()
        val webView = activity.lazyCommunityWebView.get()
        // The guest download passes a null user agent.
        val download = { shadowOf(webView).downloadListener.onDownloadStart(url, null, disposition, "application/pdf", 10) }

        download()
        val cancelled = awaitDialog(null)
        assertEquals(activity.getString(com.obnerex.community.R.string.download_log_in_message), shadowOf(cancelled).message)
        // The login prompt also records an analytics event, which is matched by name suffix.
        val events = CommunityLibraryInjector.component.userManager.user.analyticsManager.analyticsManager
            .eventStoreManager.fetchAllEvents()
        assertTrue(events.any { it.name.endsWith("NativeDownloadsPromptedLogin") })
        // Cancel must close the alert and leave DownloadManager with no requests.
        cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(cancelled.isShowing)
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)

        download()
        // Passing the first dialog makes the wait hold out for the second download's own alert,
        // not the closed one.
        val logIn = awaitDialog(cancelled)
        logIn.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting loads the community login page in the same web view.
        await { shadowOf(webView).lastLoadedUrl == "https://community.example.com/s/login/" }
        assertFalse(logIn.isShowing)
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager::class.java)).requestCount)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun await(condition: () -> Boolean) = idleUntil(done = condition)

    private fun awaitDialog(previous: AlertDialog?): AlertDialog {
        // The latest alert counts only if it exists, is not previous, and is showing.
        await { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it !== previous && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }
}
