/*
 * Tests the splash screen and the UX check bar of the community screen. Problems found while
 * loading, such as a disabled API, a lost network, a load timeout or an old webkit, show a message
 * bar with an action. The web view becomes visible once the page reports that bootstrap is done.
 * Time moves through idle, which advances the main looper clock, so timeouts are reached without
 * real waiting. Network changes are pushed to every callback registered with the
 * ConnectivityManager shadow.
 */
package com.obnerex.community.splash

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.snackbar.BaseTransientBottomBar.LENGTH_INDEFINITE
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.PlaygroundSelectorActivity
import com.obnerex.community.dagger.CommunityLibraryInjector.Companion.component
import com.obnerex.community.startCommunityScreen
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.rest.RestClient
import com.shell.sitibv.myjiffylube.R
import java.net.URL
import java.time.Duration
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/**
 * With the default of zero, this runs only the tasks already due.
 */
private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/**
 * Checks up to 500 times with a 20 ms real sleep, about ten seconds. repeat has no early exit, so
 * once done holds the remaining passes only check it again. A condition that never holds leaves
 * the next assertion to fail.
 */
private fun until(done: () -> Boolean) = repeat(500) { if (!done()) idle().also { Thread.sleep(20) } }

/** Asserts the UX check bar's text: [id]'s, or no bar. */
private fun CommunitiesWebviewActivity.shows(id: Int?) =
    assertEquals(id?.let(::getString), findViewById<TextView>(R.id.message)?.takeIf { it.isShown }?.text?.toString())

/**
 * After the click, one second of looper time lets the screen respond.
 */
private fun CommunitiesWebviewActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle(1_000) }

private fun CommunitiesWebviewActivity.timeOutAndAct(message: Int, action: Int) {
    // 10.5 seconds of looper time passes the load timeout and brings up the bar with its action.
    idle(10_500)
    shows(message)
    assertEquals(getString(action), findViewById<TextView>(R.id.action).text.toString())
    click(R.id.action)
    // Using the action hides the bar.
    shows(null)
}

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    /**
     * Each registered callback gets a fresh network object, then one second of looper time lets
     * the screen react.
     */
    private fun network(up: Boolean) = shadowOf(component.application.getSystemService(ConnectivityManager::class.java))
        .networkCallbacks.forEach { ShadowNetwork.newInstance(1).run { if (up) it.onAvailable(this) else it.onLost(this) } }
        .also { idle(1_000) }

    @Test
    fun apiCheckAndNetworkThenContent() {
        val user = UserAccount("u1", "o1", "u@example.com", "http://localhost:8091", null)
        SalesforceSDKManager.getInstance().userAccountManager.signIn(user)
        // Turns the API off for this account before the screen starts.
        RestClient(user).setApiEnabled(false)
        val a = startCommunityScreen().get()
        val web = a.lazyCommunityWebView.get()
        idle(5_500)
        // Waits until the bar's message view exists.
        until { a.findViewById<View>(R.id.message) != null }
        a.shows(R.string.ux_problem_surface_api_disabled)
        // Losing the network replaces the API message. Getting the network back restores it.
        network(false)
        a.shows(R.string.ux_problem_network_connectivity_lost)
        network(true)
        a.shows(R.string.ux_problem_surface_api_disabled)
        // The web view stays hidden until bootstrap is done.
        assertEquals(View.GONE, web.visibility)
        a.ailtnJsInterface.webAppBootstrapDone()
        idle(1_000)
        a.shows(R.string.ux_problem_surface_api_disabled)
        // Bootstrap shows the web view and hides the splash, even though the API message remains.
        assertEquals(View.VISIBLE to View.GONE, web.visibility to a.findViewById<View>(R.id.splashContainer).visibility)
    }

    @Test
    fun timeoutRetriesAndOutranksNetwork() {
        val a = startCommunityScreen().get()
        // Loads about:blank as a marker, so the retry's reload can be detected.
        val web = a.lazyCommunityWebView.get().apply { loadUrl("about:blank") }
        a.timeOutAndAct(R.string.ux_problem_community_not_loaded, R.string.ux_check_recover_retry)
        until { shadowOf(web).lastLoadedUrl != "about:blank" }
        // Retry reloads the community start URL.
        assertEquals("https://community.example.com/s/", shadowOf(web).lastLoadedUrl)
        // Another timeout span brings the not-loaded message back. Losing the network while it
        // shows does not replace it. Only after bootstrap does the network message take over.
        idle(10_000)
        network(false)
        a.shows(R.string.ux_problem_community_not_loaded)
        a.ailtnJsInterface.webAppBootstrapDone()
        idle(1_000)
        a.shows(R.string.ux_problem_network_connectivity_lost)
    }

    @Test
    fun lowWebkitOpensStore() {
        val a = startCommunityScreen().get()
        // The version parsed from this user agent makes the screen show the invalid-webkit message
        // after bootstrap.
        a.webkitManager.setVersionFromUserAgent("Mozilla/5.0 Chrome/60.0")
        idle(1_600)
        a.ailtnJsInterface.webAppBootstrapDone()
        idle(600)
        assertEquals(true, a.findViewById<View>(R.id.invalidWebkitMessage).isShown)
        // checkActivities(true) makes starting an intent that nothing resolves fail. On the first
        // pass only the web store link resolves and gets opened. On the second pass the market
        // link resolves too, and it is opened instead.
        val app = shadowOf(a.application).apply { checkActivities(true) }
        for (url in listOf("https://play.google.com/store/apps/", "market://").map { it + "details?id=com.android.chrome" }) {
            shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "s"; name = "S" } })
            a.click(R.id.invalidWebkitUpdate)
            assertEquals(url, app.nextStartedActivity.dataString)
        }
    }

    @Test
    fun anchoredSnackbar() {
        val s = AnchoredSnackbar.make(startCommunityScreen().get().findViewById(R.id.coordinator), LENGTH_INDEFINITE)
            .setText(R.string.ux_check_recover_retry).setButtonText(R.string.ux_check_recover_go_back)
        val text = s.view.findViewById<TextView>(R.id.snackbar_text)
        val bar = s.view.findViewById<View>(R.id.snackbar_progressbar)
        val b = s.actionBtn
        // Joins the text, button label, shown flag, bar visibility and alpha, and button
        // visibility and alpha into one comparable string.
        fun state() = listOf(text.text, b.text, s.isShown, bar.visibility, bar.alpha, b.visibility, b.alpha).joinToString()
        // Before showing, the bar is INVISIBLE (4) and the button is GONE (8).
        assertEquals("Retry, Go back, false, 4, 1.0, 8, 1.0", state())
        // A second showIfNotShown call on a bar already shown must leave the same state as a
        // single call.
        repeat(2) { s.showIfNotShown().also { idle(500) } }
        s.updateText(R.string.ux_check_recover_go_back)
        s.showLoadingIndicator()
        idle(2_100)
        // After 2.1 seconds the loading indicator is VISIBLE (0).
        assertEquals("Go back, Go back, true, 0, 1.0, 8, 1.0", state())
        s.transitionToActionState(R.string.ux_check_recover_retry, R.string.ux_check_recover_retry)
        idle(3_000)
        // The action state fades the indicator to alpha 0, makes it INVISIBLE and shows the
        // button.
        assertEquals("Retry, Retry, true, 4, 0.0, 0, 1.0", state())
    }
}

@RunWith(RobolectricTestRunner::class)
class PlaygroundSplashTest {
    companion object {
        /**
         * .let {} makes the function return Unit, since JUnit requires a void static method.
         */
        @BeforeClass @JvmStatic fun facade() = System.setProperty("community.facade", "facade-playground.json").let {}
        @AfterClass @JvmStatic fun clear() = System.clearProperty("community.facade").let {}
    }

    @Test
    fun timeoutGoesBackToSelector() {
        val url = URL("https://community.example.com/s/")
        // Selects a playground community, so a load timeout offers Go back rather than Retry.
        component.playgroundManager.setCommunity(url, url, "Example")
        val a = startCommunityScreen().get()
        a.timeOutAndAct(R.string.ux_problem_playground_community_not_loaded, R.string.ux_check_recover_go_back)
        val started = shadowOf(a.application).nextStartedActivity.component?.className
        // Going back starts the selector and finishes this screen.
        assertEquals(PlaygroundSelectorActivity::class.java.name to true, started to a.isFinishing)
    }
}
