/*
 * Checks the analytics markers and sessions: the start markers and native load time, the start and
 * end rules of GlobalMarkerScope, that a destroyed screen stops waiting for the web app, sessions
 * kept in ObjectBox across pauses and restarts, and the _NativeAiltn JavaScript bridge that hands
 * stored events to the page and deletes them once uploaded. Events come from the current user's
 * event store and log text from the LocalLogger. until wraps idleUntil with a 30-second default
 * and counts an exception from its condition as not done, so polling can start before the stores
 * are ready.
 */
package com.obnerex.community.ailtn

import android.os.Looper.getMainLooper
import android.view.ViewGroup
import com.obnerex.community.idleUntil
import com.obnerex.community.dagger.CommunityLibraryInjector
import com.obnerex.community.dagger.CommunityLibraryInjector.Companion.component
import com.obnerex.community.interfaces.LocalLogger
import com.obnerex.community.marker.End
import com.obnerex.community.marker.GlobalMarker.DeepLink
import com.obnerex.community.marker.GlobalMarker.PlaygroundUrlEntered
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.marker.StartMode.IfNotStarted
import com.obnerex.community.marker.end
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.start
import com.obnerex.community.marker.tryEnd
import com.obnerex.community.startCommunityScreen
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import io.objectbox.BoxStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AiltnTest {
    private fun events() = component.userManager.user.analyticsManager.analyticsManager.eventStoreManager.fetchAllEvents()
    private fun named(name: String) = events().filter { it.name == name }
    private fun log() = (component.logger as LocalLogger).consumeUnified(1 shl 20)
    /**
     * single() fails unless exactly one Session is stored; appSessions takes its components by
     * position.
     */
    private fun stored() = BoxStore(getApplication()).boxFor(Session::class.java).getAll().single()
    /**
     * Advances the paused main looper's clock by that many seconds, running whatever falls due.
     */
    private fun idle(seconds: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun until(timeoutMs: Long = 30_000, done: () -> Boolean) = idleUntil(timeoutMs) { runCatching(done).getOrDefault(false) }

    @Test
    fun startMarkers() {
        val js = startCommunityScreen().get().ailtnJsInterface
        until { named("ColdStart").isNotEmpty() }
        // IfNotStarted in the screen kept the app's cold start.
        assertTrue(named("ColdStart").single().attributes!!.run { getBoolean("coldStart") && has("connected") })
        assertTrue(log().contains("OKAY ColdStart{coldStart=true, connected="))
        val load = named("NativeLoad").single()
        // The native load time is the NativeLoad event's duration, and deviceAttributes reports
        // the same number.
        assertEquals(load.endTime - load.startTime, js.nativeLoadTime)
        assertEquals(js.nativeLoadTime, JSONObject(js.deviceAttributes()).getLong("nativeLoadTime"))
        // Warm start: NativeLoad not running.
        val second = startCommunityScreen().get()
        until { named("ColdStart").size == 2 }
        // Sorted so the check does not rest on the order the two events were stored in.
        assertEquals(listOf(false, true), named("ColdStart").map { it.attributes!!.getBoolean("coldStart") }.sorted())
        assertEquals(-1L, JSONObject(second.ailtnJsInterface.deviceAttributes()).getLong("nativeLoadTime"))
    }

    @Test
    fun markerRules() = runBlocking {
        with(GlobalMarkerScope) {
            // Ending a marker that never started answers NotStarted and records no event.
            assertEquals(End.NotStarted, end(PlaygroundUrlEntered))
            assertTrue(named("PlaygroundUrlEntered").isEmpty())
            start(DeepLink)
            idle(2)
            // Two seconds after the first start, an IfNotStarted start leaves that marker running,
            // so the ended event spans the whole 2000 ms of looper time.
            start(DeepLink, IfNotStarted)
            end(DeepLink)
            val kept = named("DeepLink").single()
            assertEquals(2000L, kept.endTime - kept.startTime)
            start(DeepLink)
            // The block throws, so the marker ends as an error event and its failure is logged.
            tryEnd(DeepLink) { throw IllegalStateException("page gone") }
            assertEquals("error", named("DeepLink").last().errorType?.name)
            assertTrue(log().contains("FAIL DeepLink"))
        }
    }

    @Test
    fun destroyedScreenStopsWaitingForThePage() {
        val screen = startCommunityScreen()
        until { named("ColdStart").isNotEmpty() }
        screen.pause().stop().destroy()
        // The page reports bootstrap done after the screen is gone.
        screen.get().ailtnJsInterface.webAppBootstrapDone()
        // No WebAppLoaded event comes, so the three-second wait fails with idleUntil's
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { until(3_000) { named("WebAppLoaded").isNotEmpty() } }
    }

    @Test
    fun appSessions() {
        val screen = startCommunityScreen()
        val sessions = component.sessionManager
        val firstId = sessions.currentSessionId
        // A pause writes the session's end time to the store.
        screen.pause()
        until { stored().endTimeMs > 0 }
        val (_, start, paused) = stored()
        idle(5)
        screen.resume().pause()
        // A resume five seconds later keeps the same session, and the next pause moves its end to
        // paused + 5000.
        until { stored().endTimeMs == paused + 5000 }
        idle(16)
        screen.resume()
        // After sixteen seconds paused, resuming ends the session as an AppSession event and opens
        // one with a new id.
        until { named("AppSession").isNotEmpty() && sessions.currentSessionId != firstId }
        assertEquals(listOf(firstId, start, paused + 5000), named("AppSession").single().run { listOf(sessionId, startTime, endTime) })
        assertTrue(log().contains("OKAY AppSession"))
        // Restart: a new graph reads the stored, paused session.
        val secondId = sessions.currentSessionId
        screen.pause()
        until { stored().endTimeMs > 0 }
        idle(16)
        // Building a new injector replaces the graph that component gives, which then reads the
        // stored session.
        CommunityLibraryInjector(getApplication())
        // Sixteen seconds after the pause, update hands back the stored session, whose id is the
        // one from before the restart.
        assertEquals(secondId, runBlocking { component.sessionManager.update() }!!.sessionId)
    }

    @Test
    fun nativeAiltnBridge() {
        val screen = startCommunityScreen()
        val js = screen.get().ailtnJsInterface
        val web = shadowOf(screen.get().lazyCommunityWebView.get())
        // The screen registers its JavaScript interface under _NativeAiltn once the web view is
        // attached.
        until { web.getJavascriptInterface("_NativeAiltn") === js }
        // With no signed-in user the device attributes carry no deviceId; after sign-in and
        // refresh they do.
        assertTrue(JSONObject(js.deviceAttributes()).run { has("connectionType") && !has("deviceId") })
        until { named("ColdStart").isNotEmpty() }
        js.webAppBootstrapDone()
        until { named("WebAppLoaded").isNotEmpty() && named("WebAppBootstrapDone").isNotEmpty() }
        js.webAppReadyToReceiveAILTN()
        until { web.lastEvaluatedJavascript.contains("nativeAiltnPayload") }
        // The payload's detail object is cut from the evaluated script between "{detail: " and the
        // final "}));".
        val detail = JSONObject(web.lastEvaluatedJavascript.substringAfter("{detail: ").substringBeforeLast("}));"))
        val sent = detail.getJSONArray("events").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("eventId") } }
        // An event recorded after the payload was sent, which the upload's completion must leave
        // alone.
        runBlocking { GlobalMarkerScope.mark(DeepLink) }
        val later = named("DeepLink").single().eventId
        // A failed upload deletes nothing.
        js.ailtnUploadFailed("offline")
        assertTrue(events().map { it.eventId }.containsAll(sent + later))
        // Completion with the payload's txnId deletes the sent events only.
        js.ailtnUploadComplete(detail.getString("txnId"))
        until { events().none { it.eventId in sent } }
        assertTrue(later in events().map { it.eventId })
        SalesforceSDKManager.getInstance().userAccountManager
            .signIn(UserAccount("005A", "00DA", "a@example.com", "https://community.example.com", null))
        component.userManager.refresh()
        assertEquals(component.sdkManager.deviceId, JSONObject(js.deviceAttributes()).getString("deviceId"))
        // Detach (stop() trips CustomTabsManager here).
        screen.get().lazyCommunityWebView.get().run { (parent as ViewGroup).removeView(this) }
        // Removing the view from its parent drops the interface.
        until { web.getJavascriptInterface("_NativeAiltn") == null }
    }
}
