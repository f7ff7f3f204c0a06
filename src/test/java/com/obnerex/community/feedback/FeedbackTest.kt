/*
 * Runs the send-logs flow against UploadServerStandIn, which listens on the port of the facade's
 * upload URL. The app uploads a JSON report, then starts a mailto intent carrying either the
 * diagnostic id and link or the failure reason. startServer and stopServer bracket each test,
 * nextMail drains started activities until a SENDTO intent appears, and uploaded parses the body
 * of the server's last request. A flow starts either from the launcher intent with action
 * send_logs or from a direct call to feedbackManager.sendFeedback.
 */
package com.obnerex.community.feedback

import android.content.Intent
import android.net.Uri
import com.fasterxml.jackson.databind.ObjectMapper
import com.obnerex.community.idleUntil
import com.obnerex.community.dagger.CommunityLibraryInjector
import com.obnerex.community.launcherIntent
import com.obnerex.community.startCommunityScreen
import com.obnerex.community.stubs.UploadServerStandIn
import java.io.File
import java.net.BindException
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val component get() = CommunityLibraryInjector.component
    private lateinit var server: UploadServerStandIn

    /** The configured upload port; another run on this machine may hold it for a moment. */
    @Before
    fun startServer() {
        // Retries the bind every 300 ms for up to 30 seconds, then rethrows the last
        // BindException.
        val end = System.currentTimeMillis() + 30_000
        while (true) try {
            server = UploadServerStandIn(component.facade.feedback.uploadUrl.port).start()
            return
        } catch (e: BindException) {
            if (System.currentTimeMillis() > end) throw e
            Thread.sleep(300)
        }
    }

    @After
    fun stopServer() = server.stop()

    /** The decoded mailto of the next mail intent the app started. */
    private fun nextMail(): String {
        var mail: Intent? = null
        idleUntil(20_000) { // the mail
            // Pulls started activities until a SENDTO intent appears. Any activities started
            // before the mail are discarded.
            mail = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_SENDTO }
            mail != null
        }
        // Decodes the mailto so assertions can match spaces and newlines.
        return Uri.decode(mail!!.dataString)
    }

    private fun sendLogs() = startCommunityScreen(launcherIntent().setAction("send_logs")).get()

    private fun uploaded() = ObjectMapper().readTree(server.lastRequest!!.body)

    @Test
    fun sendLogsUploadsOpensMailThenMovesToBack() {
        component.logger.i("feedback-test-line")
        val activity = sendLogs()
        val mail = nextMail()
        // After opening the mail, the task must move to the back.
        idleUntil(20_000) { shadowOf(activity).isTaskMovedToBack }

        assertEquals("POST", server.lastRequest!!.method)
        val upload = uploaded()
        // The report id ties the error report, the log attachment and the mail together.
        val id = upload.at("/errorReport/reportId").asText()
        assertEquals("UploadLogByFeedback", upload.at("/errorReport/error/description").asText())
        assertEquals("Android", upload.at("/errorReport/device/osName").asText())
        assertEquals(id, upload.at("/logAttachment/reportId").asText())
        assertTrue(upload.at("/logAttachment/logs").asText().contains("feedback-test-line"))
        assertTrue(mail, mail.startsWith("mailto:feedback@example.com?subject=Android feedback for "))
        assertTrue(mail, mail.contains("Diagnostic id: $id\n"))
        // The link is built from the server's port and the report id.
        assertTrue(mail, mail.contains("Diagnostic link: http://localhost:${server.port}/reports/$id\n"))
    }

    @Test
    fun failedOrUnreadableUploadStillOpensMailWithReason() {
        // A 500 answer still opens the mail, with the HTTP status given as the reason.
        server.respond = { 500 to "" }
        sendLogs()
        assertTrue(nextMail().contains("Diagnostic id: Upload failed with HTTP 500\n"))

        // A 200 whose body the app does not accept puts the unreadable-answer reason on the link
        // line.
        server.respond = { 200 to "{\"diagnosticId\": \"x\"}" }
        runBlocking { component.feedbackManager.sendFeedback() }
        assertTrue(nextMail().contains("Diagnostic link: Unreadable upload answer"))

        // With the server stopped, the connection fails and the exception class is named in the
        // mail. The server is then restarted so that @After can stop it.
        server.stop()
        runBlocking { component.feedbackManager.sendFeedback() }
        assertTrue(nextMail().contains("Diagnostic id: Upload failed: java.net.ConnectException"))
        startServer()
    }

    @Test
    fun crashIsKeptUntilAnUploadCarriesIt() {
        val report = File(app.filesDir, "feedback/crash_report.txt")
        // Throws on a background thread until the app has written the crash report file.
        idleUntil(20_000) { // the crash report
            thread { error("feedback-test-crash") }.join()
            report.exists()
        }

        // A 503 upload still carries the crash, but the file must remain for the next attempt.
        server.respond = { 503 to "" }
        runBlocking { component.feedbackManager.sendFeedback() }
        nextMail()
        assertTrue(uploaded().at("/crashReport").asText().contains("feedback-test-crash"))
        assertTrue("kept after a failed upload", report.exists())

        // Restores the server's normal answers, so this upload succeeds and the file is removed.
        server.respond = server::answerFor
        sendLogs()
        nextMail()
        assertTrue(uploaded().at("/crashReport").asText().contains("feedback-test-crash"))
        assertFalse("dropped once sent", report.exists())
    }
}
