/*
 * Assembles one UploadRequest for a feedback log upload. It holds a device section built from the
 * owner's device attributes and the app's first configured locale, a managed error report with a
 * fixed description, and an attachment carrying logs taken from the owner's local log consumer.
 * One timestamp and one device section are shared by both parts. The constructor's uniqueId links
 * them as uniqueId and reportId.
 */
package com.obnerex.community.feedback

import android.os.Process
import androidx.core.os.ConfigurationCompat
import com.obnerex.community.library.BuildConfig
import java.util.UUID

internal class UploadResponseBuilder(
    private val owner: AppCenterLogUploader,
    private val uniqueId: UUID
) {
    suspend fun build(): UploadRequest {
        val deviceSection = owner.deviceAttributes.let {
            UploadRequest.Device(
                sdkVersion = BuildConfig.VERSION_NAME,
                appVersion = BuildConfig.VERSION_CODE.toString(),
                osName = it.osName,
                osVersion = it.osVersion,
                deviceModel = it.deviceModel,
                locale = ConfigurationCompat.getLocales(owner.application.resources.configuration)[0]
            )
        }

        // Read once so the error and the attachment carry the same createdAt.
        val timestamp = System.currentTimeMillis()
        // For example, a timestamp of 1,000,000 ms and 2,500 ms of process CPU time give
        // appLaunchedAt 997,500.
        val errorSection = UploadRequest.ManagedError(
            createdAt = timestamp,
            // Launch time is estimated from the CPU time the process has used so far
            appLaunchedAt = timestamp - Process.getElapsedCpuTime(),
            uniqueId = uniqueId,
            reportedByPackage = owner.application.packageName,
            device = deviceSection,
            reportId = uniqueId,
            error = UploadRequest.ManagedError.ErrorException(
                description = "UploadLogByFeedback"
            )
        )

        val logsAttachment = UploadRequest.ErrorAttachment(
            createdAt = timestamp,
            reportId = uniqueId,
            logs = owner.localLogConsumer.consumeUnified(7000000),
            device = deviceSection
        )

        return UploadRequest(
            errorReport = errorSection,
            logAttachment = logsAttachment
        )
    }
}
