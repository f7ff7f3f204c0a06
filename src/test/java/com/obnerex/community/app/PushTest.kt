/*
 * Checks push with the default facade and the notification drawer: the start registers with
 * Marketing Cloud using a contact key built from the device id, a push notification's intent opens
 * the community screen, DrawerManager posts on the Push channel, Firebase token failures are
 * retried or given up by their kind, and exponentialBackoff gives the expected waits. awaitStatus
 * polls marketingCloudManager.status and counts an exception as not yet set. Tests add exceptions
 * to FirebaseInstanceId.failures to make the next token request fail. A second class runs with the
 * playground asset and expects push to stay NotPresent.
 */
package com.obnerex.community.app

import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import com.google.firebase.iid.FirebaseInstanceId
import com.obnerex.community.idleUntil
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.app.MarketingCloudManager.Status
import com.obnerex.community.dagger.CommunityLibraryInjector
import com.obnerex.community.drawer.DrawerManager
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent
import com.salesforce.androidsdk.analytics.model.InstrumentationEvent.ErrorType
import com.salesforce.marketingcloud.MarketingCloudSdk
import com.salesforce.marketingcloud.notifications.NotificationMessage
import com.shell.sitibv.myjiffylube.R
import java.io.IOException
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

private val component get() = CommunityLibraryInjector.component

/** The status once the start's initIfNeeded has set it, waiting for [done]. */
private fun awaitStatus(done: (Status) -> Boolean): Status {
    var status: Status? = null
    // The loop ends only once status is non-null and passes done, so the !! below cannot fail.
    idleUntil { status = runCatching { component.marketingCloudManager.status }.getOrNull(); status?.let(done) == true }
    return status!!
}

private fun events(name: String): List<InstrumentationEvent> =
    component.userManager.user.analyticsManager.analyticsManager.eventStoreManager.fetchAllEvents().filter { it.name == name }

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun startRegistersContactKeyAndPushOpensCommunityScreen() {
        val status = awaitStatus { it is Status.Registered } as Status.Registered
        // The contact key is "community:" followed by the SDK manager's device id.
        assertEquals("community:${component.sdkManager.deviceId}", status.contactKey)
        // One token event, of type info, after a start with no failures.
        assertEquals(listOf(ErrorType.info), events("MarketingCloudFirebaseTokenReceived").map { it.errorType })
        var sdk: MarketingCloudSdk? = null
        MarketingCloudSdk.requestSdk { sdk = it }
        // The registered status carries the same device id as the SDK's registration manager.
        assertEquals(status.deviceId, sdk!!.registrationManager.deviceId)
        assertTrue(sdk!!.pushMessageManager.pushToken!!.isNotBlank())

        val provider = sdk!!.config.notificationCustomizationOptions!!.launchIntentProvider!!
        val app = RuntimeEnvironment.getApplication()
        // A notification carrying a url gets an intent for the community screen with that url as
        // its data.
        val intent = shadowOf(provider.getNotificationPendingIntent(app, NotificationMessage(url = "https://community.example.com/s/x")))
            .savedIntent
        assertEquals(CommunitiesWebviewActivity::class.java.name, intent.component!!.className)
        assertEquals("https://community.example.com/s/x", intent.dataString)
    }

    @Test
    fun drawerPostsOnPushChannelWithAppColourAndCancels() {
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The Push channel already exists after the start, before anything is posted.
        assertTrue(notifications.notificationChannels.any { it.id == "Push" })

        runBlocking {
            component.drawerManager.notify(7, DrawerManager.Channel.Push) {
                setSmallIcon(R.drawable.ic_push_notification).setContentTitle("Hello")
            }
        }
        val posted = notifications.getNotification(7)
        assertEquals("Push", posted.channelId)
        // The drawer sets the app's colour on what it posts.
        assertEquals(app.getColor(R.color.splashBackgroundPrimary), posted.color)
        assertEquals("Hello", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        component.drawerManager.cancel(7)
        // Cancel removes the notification with that id.
        assertNull(notifications.getNotification(7))
    }

    @Test
    fun tokenIoErrorIsRetriedAfterASecondOtherErrorEndsWithErrorMarker() {
        awaitStatus { it is Status.Registered }
        val manager = component.marketingCloudManager
        // One IO failure: the manager waits at least a second and tries again.
        FirebaseInstanceId.failures.add(IOException("offline"))
        val began = Instant.now()
        runBlocking { manager.initIfNeeded() }
        assertTrue(Duration.between(began, Instant.now()).toMillis() >= 1_000)
        val tokens = events("MarketingCloudFirebaseTokenReceived")
        // Start, retry and failure give info, info and warn; sorted so the check does not rest on
        // record order.
        assertEquals(listOf(ErrorType.info, ErrorType.info, ErrorType.warn), tokens.map { it.errorType!! }.sorted())
        assertTrue(tokens.single { it.errorType == ErrorType.warn }.attributes!!.getString("hint").contains("offline"))
        // The retry succeeds, so the status stays Registered.
        assertTrue(manager.status is Status.Registered)

        // Any other failure is not retried: one error event takes the count to four and the status
        // falls back to Registering.
        FirebaseInstanceId.failures.add(IllegalStateException("broken"))
        runBlocking { manager.initIfNeeded() }
        val errors = events("MarketingCloudFirebaseTokenReceived").filter { it.errorType == ErrorType.error }
        assertEquals(4, events("MarketingCloudFirebaseTokenReceived").size)
        assertTrue(errors.single().attributes!!.getString("hint").contains("broken"))
        assertEquals(Status.Registering, manager.status)
    }

    @Test
    fun exponentialBackoffDoublesFromInitialUpToMax() {
        val wait = { attempt: Long -> exponentialBackoff(attempt, 1_000L, 300_000L) }
        // With 1000 initial and 300000 max: attempt 0 gives 1000, 1 gives 2000, 8 gives 1000 × 2⁸
        // = 256000, 9 would be 512000 and is capped at 300000, a huge attempt is capped too, and
        // -1 gives the initial wait.
        assertEquals(listOf(1_000L, 2_000L, 256_000L, 300_000L, 300_000L, 1_000L),
            listOf(0L, 1L, 8L, 9L, Long.MAX_VALUE, -1L).map(wait))
        // Even with both bounds at Long.MAX_VALUE, attempt 100 comes out at the cap rather than
        // overflowing.
        assertEquals(Long.MAX_VALUE, exponentialBackoff(100, Long.MAX_VALUE, Long.MAX_VALUE))
    }
}

/** The playground facade has no marketing cloud. */
@RunWith(RobolectricTestRunner::class)
class PushWithoutMarketingCloudTest {
    companion object {
        @BeforeClass @JvmStatic
        fun playground() { System.setProperty("community.facade", "facade-playground.json") }

        @AfterClass @JvmStatic
        fun publisher() { System.clearProperty("community.facade") }
    }

    @Test
    fun startLeavesPushNotPresentWithWarning() {
        // awaitStatus with true takes the first status set, and it must be NotPresent.
        assertEquals(Status.NotPresent, awaitStatus { true })
        // The start records its missing push setup as one MarketingCloudInitialized event of type
        // warn.
        assertEquals(listOf(ErrorType.warn), events("MarketingCloudInitialized").map { it.errorType })
    }
}
