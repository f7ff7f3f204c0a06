/*
 * Runs the app with the playground facade and checks the community selector: the community screen
 * hands over to it, the EULA panel shows until accepted, the spinner fills the URL fields, launch
 * validates the pair, stores it and starts the community screen, and the advanced options panel
 * toggles. Tests reach the selector through openSelector, which builds it from the intent the
 * community screen started. launch types both URLs, taps and then polls until the button is
 * enabled again, since the work goes on off the main thread. Results are read from field errors,
 * the playgroundManager's stored community, analytics events and started intents.
 */
package com.obnerex.community.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import com.obnerex.community.dagger.CommunityLibraryInjector
import com.obnerex.community.idleUntil
import com.obnerex.community.playground.ValidCommunity
import com.obnerex.community.startCommunityScreen
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.shell.sitibv.myjiffylube.R
import kotlinx.android.synthetic.main.playground_selector_screen.*
import org.junit.AfterClass
import org.junit.Assert.*
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaygroundTest {
    companion object {
        /**
         * Set before any test in the class, so AndroidFacade3.load, whose default asset name reads
         * this property at each call, opens the playground asset; clearing it after the class
         * gives other test classes facade.json again.
         */
        @JvmStatic @BeforeClass fun playground() { System.setProperty("community.facade", "facade-playground.json") }
        @JvmStatic @AfterClass fun publisher() { System.clearProperty("community.facade") }
    }

    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Read at each use rather than kept, so a test always gets the injector's current component.
     */
    private val component get() = CommunityLibraryInjector.component

    /** The app's start: the community screen hands over to the selector it starts. */
    private fun openSelector(acceptEula: Boolean = true): PlaygroundSelectorActivity {
        // Takes the selector intent off the community screen's queue of started activities.
        val intent = shadowOf(startCommunityScreen().get()).nextStartedActivity
        return Robolectric.buildActivity(PlaygroundSelectorActivity::class.java, intent).setup().get().also {
            // setup() creates, starts and resumes; idle then runs what those steps posted before
            // the EULA is tapped.
            looper.idle()
            if (acceptEula) tap(it.eulaAcceptButton)
        }
    }

    private fun tap(view: View) { view.performClick(); looper.idle() }

    private fun PlaygroundSelectorActivity.launch(community: String, login: String) {
        urlInputTextLayout.editText!!.setText(community)
        loginUrlInputEditTextLayout.editText!!.setText(login)
        tap(launchCommunityButton)
        // The launch goes on off the main thread; every way out enables the button again.
        idleUntil { launchCommunityButton.isEnabled }
    }

    /**
     * A rejected launch leaves the button enabled, the selector open and nothing started.
     */
    private fun PlaygroundSelectorActivity.assertKept() =
        assertTrue(launchCommunityButton.isEnabled && !isFinishing && started() == null)

    /**
     * Takes the next started intent off the queue and gives its target class name, or null when
     * none is queued.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity?.component?.className

    private fun events(name: String) = component.userManager.user.analyticsManager.analyticsManager
        .eventStoreManager.fetchAllEvents().filter { it.name == name }

    /**
     * single() needs exactly one PlaygroundUrlEntered event, so in launchRules the three rejected
     * launches must have recorded none.
     */
    private fun loginUrlEmpty() = events("PlaygroundUrlEntered").single().attributes!!.getBoolean("loginUrlEmpty")

    /**
     * The cast fails unless the stored community is a ValidCommunity; the result is "url
     * loginUrl".
     */
    private fun stored() = (component.playgroundManager.getCommunity() as ValidCommunity).let { "${it.url} ${it.loginUrl}" }

    @Test
    fun communityScreenStartsSelectorAndFinishes() = with(startCommunityScreen().get()) {
        // With the playground facade the community screen starts the selector and finishes itself.
        assertEquals(PlaygroundSelectorActivity::class.java.name, started())
        assertTrue(isFinishing)
    }

    @Test
    fun eulaShowsUntilAccepted() {
        fun PlaygroundSelectorActivity.panels() = playgroundEula.visibility to playgroundCommunitySelection.visibility
        val selector = openSelector(acceptEula = false)
        // The pair is EULA panel then selection panel: first only the EULA shows.
        assertEquals(VISIBLE to GONE, selector.panels())
        tap(selector.eulaAcceptButton)
        assertEquals(GONE to VISIBLE, selector.panels())
        // Accepted once, the next start goes straight to the selection.
        assertEquals(GONE to VISIBLE, openSelector(acceptEula = false).panels())
    }

    @Test
    fun spinnerListsCommunitiesAndPickFillsFields() = with(openSelector()) {
        assertEquals(listOf("Example Community", "Example Partners", "Example Help Center"),
            (0 until communitySpinner.count).map { communitySpinner.getItemAtPosition(it).toString() })
        // Picking item 1, "Example Partners", fills both URL fields from that entry.
        communitySpinner.setSelection(1)
        looper.idle()
        assertEquals("https://partners.example.com/s/ https://partners.example.com",
            "${urlInputTextLayout.editText!!.text} ${loginUrlInputEditTextLayout.editText!!.text}")
    }

    @Test
    fun launchRules() = with(openSelector()) {
        // An empty community URL is refused with the required error.
        launch("", "")
        assertEquals(getString(R.string.playground_url_required), urlInputTextLayout.error)
        assertKept()
        // A URL with no scheme is refused as invalid.
        launch("community.example.com/s/", "")
        assertEquals(getString(R.string.playground_url_invalid), urlInputTextLayout.error)
        assertKept()
        // An ftp login URL is refused on the login field, and the advanced options open so that
        // error can be seen.
        launch("https://community.example.com/s/", "ftp://login.example.com")
        assertEquals(VISIBLE, advancedOptionsLayout.visibility)
        assertEquals(getString(R.string.playground_url_invalid), loginUrlInputEditTextLayout.error)
        assertKept()
        // An empty login URL launches with the community's login page.
        launch("https://partners.example.com/s/", "")
        // The login URL becomes the community URL followed by "login/".
        assertEquals("https://partners.example.com/s/ https://partners.example.com/s/login/", stored())
        assertTrue(isFinishing && loginUrlEmpty())
    }

    @Test
    fun goodPairLaunchesTheCommunity() {
        val sdk = SalesforceSDKManager.getInstance()
        val selector = openSelector()
        // A user signed in before the launch is signed out by it, as the last check shows.
        sdk.userAccountManager.signIn(UserAccount("u1", "o1", "user", "https://partners.example.com", null))
        selector.launch("https://partners.example.com/s/", "https://login.example.com")
        assertEquals("https://partners.example.com/s/ https://login.example.com", stored())
        // The launch also selects the login URL as the SDK's login server.
        assertEquals("https://login.example.com", sdk.loginServerManager.selectedLoginServer.url)
        assertTrue(sdk.userAccountManager.currentUser == null && selector.isFinishing && !loginUrlEmpty())

        // Peeked, so started() below can still take it off the queue and this same intent starts
        // the next screen.
        val next = shadowOf(selector).peekNextStartedActivity()
        assertEquals(CommunitiesWebviewActivity::class.java.name, selector.started())
        val screen = startCommunityScreen(next).get()
        assertFalse(screen.isFinishing)
        // The screen started for the stored community loads its URL rather than the facade's.
        assertEquals("https://partners.example.com/s/", shadowOf(screen.lazyCommunityWebView.get()).lastLoadedUrl)
        // Polls up to 500 times, 20 ms apart, about ten seconds, since the event is recorded off
        // the main thread.
        repeat(500) { if (events("IsCommunitySelected").isEmpty()) { Thread.sleep(20); looper.idle() } }
        assertEquals(1, events("IsCommunitySelected").size)
    }

    @Test
    fun advancedOptionsToggleOpensClosesAndFlipsArrow() = with(openSelector()) {
        val (down, up) = R.drawable.ic_keyboard_arrow_down_black_24dp to R.drawable.ic_keyboard_arrow_up_black_24dp
        fun panel() = advancedOptionsLayout.visibility to shadowOf(advancedOptionsToggleButton.icon).createdFromResId
        // Closed, the panel is hidden and the toggle shows the down arrow; each tap flips both.
        assertEquals(GONE to down, panel())
        tap(advancedOptionsToggleButton)
        assertEquals(VISIBLE to up, panel())
        tap(advancedOptionsToggleButton)
        assertEquals(GONE to down, panel())
    }
}
