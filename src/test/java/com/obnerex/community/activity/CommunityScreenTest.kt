/*
 * Drives the community screen under Robolectric: each test gets the activity from
 * startCommunityScreen, then reaches into its web view's shadow, its web and chrome clients and
 * the shadow activity to check what it loaded, started, asked for or logged. Much of the screen's
 * work finishes off the main thread, so checks wait through await, which idles the main looper
 * until a condition holds or ten seconds pass. Log checks read the text of the component's
 * LocalLogger. Some tests change process-wide state: granted permissions, the signed-in account
 * and a static WebViewFactory field; that last one is set back to null at the end of its test.
 */
package com.obnerex.community.activity

import android.Manifest.permission.*
import android.app.Activity.RESULT_OK
import android.content.*
import android.content.pm.*
import android.net.Uri
import android.os.Looper.getMainLooper
import android.provider.MediaStore
import android.view.MotionEvent
import android.webkit.*
import com.obnerex.community.idleUntil
import com.obnerex.community.dagger.CommunityLibraryInjector.Companion.component
import com.obnerex.community.interfaces.LocalLogger
import com.obnerex.community.*
import com.obnerex.community.uri.Location
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.shell.sitibv.myjiffylube.R
import java.lang.reflect.Proxy
import java.net.URI
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.setStaticField

@RunWith(RobolectricTestRunner::class)
class CommunityScreenTest {
    /**
     * The screen's start page, which the launcher intent loads; page lies under it and serves as a
     * deep link inside the community.
     */
    private val start = "https://community.example.com/s/"
    private val page = start + "topic/1"
    /**
     * The intent extra whose presence the assertions take as the mark of a custom-tab launch; its
     * value is never read.
     */
    private val tab = "android.support.customtabs.extra.SESSION"

    /**
     * A getter, so each use gets the shadow of the Application that is current when it is read.
     */
    private val app get() = shadowOf(getApplication())
    /**
     * The cast fails if the component's logger is not a LocalLogger; assertions search this text
     * with "in".
     */
    private fun logged() = (component.logger as LocalLogger).consumeUnified(1 shl 20)

    /** Runs the main looper until [done], giving the IO threads time. */
    private fun await(done: () -> Boolean) = idleUntil(done = done)

    /**
     * An ACTION_VIEW intent for url, the form a deep link or an outside link takes.
     */
    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    private val CommunitiesWebviewActivity.web get() = lazyCommunityWebView.get()
    /**
     * The last URL handed to loadUrl, as the web view's shadow records it.
     */
    private fun CommunitiesWebviewActivity.loaded() = shadowOf(web).lastLoadedUrl
    /**
     * Peeks, so the started intent stays queued for a later nextStartedActivity or peek.
     */
    private fun CommunitiesWebviewActivity.started() = shadowOf(this).peekNextStartedActivity()

    /** A stand-in [T] whose every method answers [answer]. */
    private inline fun <reified T> proxy(answer: Any?) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(T::class.java)) { _, _, _ -> answer } as T

    @Test
    fun startPageInCoordinatorThroughEngine() {
        // Starting with the launcher intent, the screen's web view hangs directly under the
        // coordinator view.
        val a = startCommunityScreen().get()
        assertSame(a.findViewById(R.id.coordinator), a.web.parent)
        // Waits until the start URL's load is logged and the JavaScript interface reports a native
        // load time; AiltnTest sees -1 on a warm start.
        await { "OKAY CommunityWebViewLoadingUrl{url=$start}" in logged() && a.ailtnJsInterface.nativeLoadTime >= 0 }
    }

    @Test
    fun deepLinksAndRecreation() {
        // A deep link under the community loads that page in the screen itself.
        val b = startCommunityScreen(view(page)).get()
        await { b.loaded() == page }
        val other = "https://other.example.org/news"
        // A link outside the community leaves the start page loaded and hands the link on to
        // another activity.
        val a = startCommunityScreen(view(other)).get()
        await { a.started() != null }
        assertEquals(start, a.loaded())
        // nextStartedActivity takes the custom-tab intent off the queue, so the peek below sees
        // only what show() starts next.
        assertTrue(shadowOf(a).nextStartedActivity.run { data.toString() == other && hasExtra(tab) })
        // An app claiming the link's path opens it instead of the tab.
        shadowOf(a.packageManager).addResolveInfoForIntent(view(other), ResolveInfo().apply { match = IntentFilter.MATCH_CATEGORY_PATH })
        a.show(Location.Web(URI(other)))
        await { a.started()?.hasExtra(tab) == false }
        // The system's recreation reopens the last page; recreate() starts over.
        val screen = startCommunityScreen()
        await { screen.get().loaded() == start }
        // Each pass loads a page and recreates through the controller, which saves and restores
        // state; the reloaded URL must be that page.
        for (last in listOf(start + "x", page)) {
            screen.get().web.loadUrl(last)
            screen.recreate()
            await { screen.get().loaded() == last }
        }
        screen.get().recreate()
        await { screen.get().loaded() == start }
    }

    @Test
    fun linksInThePage() {
        val a = startCommunityScreen().get()
        val client = shadowOf(a.web).webViewClient
        a.web.loadUrl(page)
        // The frontdoor link is taken over by the client rather than loaded, and the screen ends
        // back on the start page.
        assertTrue(client.shouldOverrideUrlLoading(a.web, start + "secur/frontdoor.jsp?sid=1"))
        await { a.loaded() == start }
        val accounts = SalesforceSDKManager.getInstance().userAccountManager
        // A signed-in user, so the logout link's effect can be seen.
        accounts.signIn(UserAccount("u", "o", "n", start, start))
        assertTrue(client.shouldOverrideUrlLoading(a.web, start + "secur/logout.jsp"))
        assertNull(accounts.currentUser)
        assertTrue(client.shouldOverrideUrlLoading(a.web, start + "error.html"))
        // A page inside the community is not overridden, so the web view loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(a.web, page))
        // The proxy answers every method with the same Uri, so getUrl gives the plugins script's
        // address and the client answers with a JavaScript response.
        assertEquals("application/javascript", client.shouldInterceptRequest(a.web, proxy<WebResourceRequest>(Uri.parse("https://localhost/cordova_plugins.js")))?.mimeType)
        client.onReceivedError(a.web, -2, "offline", "$page?sid=secret")
        // The logged line carries the page without its query, so the sid value in the failing URL
        // does not reach the log.
        await { "could not load $page: -2 offline" in logged() }
        shadowOf(a.web).setCanGoBack(true)
        // With history in the web view, back goes back once in the page instead of leaving the
        // screen.
        a.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations)
    }

    @Test
    fun otherLinksOpenInAnotherAppOrToast() {
        val a = startCommunityScreen().get()
        // A non-web link is opened by starting an activity with the link as its data.
        a.show(Location.Other(URI("tel:1")))
        await { a.started()?.data.toString() == "tel:1" }
        // With activity checks on, Robolectric refuses a start that no installed activity
        // resolves, so the second show fails, logs FAIL and shows a toast.
        app.checkActivities(true)
        a.show(Location.Other(URI("tel:1")))
        await { "FAIL CustomTabsOpenedInExternalApp{uri=tel:1}" in logged() }
        assertEquals("There are no installed apps that can open that link.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun webPagePermissions() {
        val a = startCommunityScreen().get()
        val s = shadowOf(a)
        val chrome = shadowOf(a.web).webChromeClient
        // The chrome client logs console output as "LEVEL: message (source:line)".
        chrome.onConsoleMessage(ConsoleMessage("hi", "p.js", 7, ConsoleMessage.MessageLevel.LOG))
        assertTrue("LOG: hi (p.js:7)" in logged())
        var granted: Boolean? = null
        val origin = GeolocationPermissions.Callback { _, allow, _ -> granted = allow }
        chrome.onGeolocationPermissionsShowPrompt(start, origin)
        // Without location permissions the prompt asks for both and leaves the page's callback
        // unanswered.
        assertArrayEquals(arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), s.lastRequestedPermission.requestedPermissions)
        assertNull(granted)
        app.grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt(start, origin)
        // Once both are granted, the next prompt answers the callback with true at once.
        assertEquals(true, granted)

        // A camera app, so the chooser can offer a capture intent next to the page's own.
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "c"; name = "C" } }
        shadowOf(a.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        val images = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        var files: Array<Uri>? = null
        assertTrue(chrome.onShowFileChooser(a.web, ValueCallback { files = it }, images))
        assertEquals(615432, s.lastRequestedPermission.requestCode)
        // A result of 0 grants CAMERA, and the chooser then starts for a result with exactly one
        // extra intent, the camera's.
        a.onRequestPermissionsResult(615432, arrayOf(CAMERA), intArrayOf(0))
        val chooser = s.nextStartedActivityForResult.intent
        assertEquals(1, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.size)
        // The host's WebView library, which Robolectric lacks, parses the chooser's result.
        setStaticField(WebViewFactory::class.java, "sProviderInstance", proxy<WebViewFactoryProvider>(proxy<WebViewFactoryProvider.Statics>(null)))
        // The provider answers every call with a Statics whose every method returns null, so the
        // result yields no URIs from its data and the one file URI comes from the capture, ending
        // in .jpg.
        s.receiveResult(chooser, RESULT_OK, null)
        assertTrue(files!!.single().toString().run { startsWith("file:") && endsWith(".jpg") })
        // An interrupted request brings no result: the chooser opens without the camera.
        assertTrue(chrome.onShowFileChooser(a.web, ValueCallback { files = it }, images))
        a.onRequestPermissionsResult(615432, arrayOf(CAMERA), intArrayOf())
        assertEquals(Intent.ACTION_GET_CONTENT, s.nextStartedActivityForResult.intent.action)
        // Put back, so no later test sees the proxy provider.
        setStaticField(WebViewFactory::class.java, "sProviderInstance", null)
    }

    @Test
    fun userStateAndDevDialogGesture() {
        val screen = startCommunityScreen()
        val a = screen.get()
        // A third finger down.
        val props = Array(3) { MotionEvent.PointerProperties().apply { id = it } }
        val touch = MotionEvent.obtain(0, 0, 0x205, 3, props, Array(3) { MotionEvent.PointerCoords() }, 0, 0, 1f, 1f, 0, 0, 0, 0)
        // The gesture opens the developer support dialog once the looper runs what the touch
        // posted.
        a.window.decorView.dispatchTouchEvent(touch)
        shadowOf(getMainLooper()).idle()
        assertEquals("Developer Support", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        a.refresh(null)
        // A refresh followed by onUserSwitched keeps the screen open across pause and resume.
        a.onUserSwitched()
        screen.pause().resume()
        assertFalse(a.isFinishing)
        // A refresh with no user switch after it makes the next resume finish the screen.
        a.refresh(null)
        screen.pause().resume()
        assertTrue(a.isFinishing)
    }
}
