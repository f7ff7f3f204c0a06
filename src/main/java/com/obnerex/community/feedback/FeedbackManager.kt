package com.obnerex.community.feedback

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.sdk.User
import com.obnerex.community.sdk.UserManager
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import java.io.File
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Send logs": uploads the kept logs (and the last crash) and opens a prefilled feedback mail.
 */
@Singleton
class FeedbackManager @Inject constructor(
    private val application: Application,
    private val uploader: AppCenterLogUploader,
    private val facade: AndroidFacade3,
    private val userManager: UserManager,
    private val logger: Logger
) {
    /** The report of the last uncaught exception, kept until an upload carries it. */
    internal val crashReport get() = File(application.filesDir, "feedback/crash_report.txt")

    private var registered = false

    /**
     * Keeps a report of any uncaught exception, then hands it on to the handler that was there.
     */
    @Synchronized
    fun registerForCrashes() {
        if (registered) return
        registered = true
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                crashReport.parentFile?.mkdirs()
                // Overwrites, so only the latest crash is kept.
                crashReport.writeText("Crash on thread ${thread.name} at ${System.currentTimeMillis()}\n${error.stackTraceToString()}")
            }
            // Handing on keeps the prior behaviour, e.g. the platform's handler ending the
            // process.
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * Uploads, then opens the mail app whatever the upload came to: the body carries the diagnostic
     * id and link, or the failure's reason.
     */
    suspend fun sendFeedback() {
        // Null when no crash was recorded; the upload then carries none.
        val crash = withContext(Dispatchers.IO) { crashReport.takeIf { it.exists() }?.readText() }
        val request = UploadResponseBuilder(uploader, UUID.randomUUID()).build().copy(crashReport = crash)
        val result = uploader.upload(request)
        // Deleted only after a successful upload, so a failed one leaves the report for the next
        // attempt.
        if (result is UploadResult.Ok && crash != null) {
            withContext(Dispatchers.IO) { crashReport.delete() }
        }

        val appName = application.applicationInfo.loadLabel(application.packageManager).toString()
        val userId = (userManager.user as? User.LoggedIn)?.account?.userId
        val feedback = PrePopulatedFeedback(facade.feedback.mailTo.toString(), appName, userId)
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(feedback.fullMailTo(result)))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            application.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // A device without a mail app only logs this; the upload has already happened.
            logger.e("No mail app to send feedback with", e)
        }
    }
}
