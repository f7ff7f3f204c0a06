package com.obnerex.community.feedback

import java.util.Locale
import java.util.UUID

/**
 * One feedback upload: a managed error report with the kept log lines attached, and the crash
 * report kept since the last upload, if any.
 */
data class UploadRequest(
    val errorReport: ManagedError,
    val logAttachment: ErrorAttachment,
    val crashReport: String? = null
) {
    /**
     * Jackson writes the locale as a string, e.g. "en_US", and null as null.
     */
    data class Device(
        val sdkVersion: String,
        val appVersion: String,
        val osName: String,
        val osVersion: String,
        val deviceModel: String,
        val locale: Locale?
    )

    /**
     * Serialised as-is, so property names are the upload's JSON field names; renaming one changes
     * what the server receives.
     */
    data class ManagedError(
        val createdAt: Long,
        val appLaunchedAt: Long,
        val uniqueId: UUID,
        val reportedByPackage: String,
        val device: Device,
        val reportId: UUID,
        val error: ErrorException
    ) {
        data class ErrorException(val description: String)
    }

    data class ErrorAttachment(
        val createdAt: Long,
        val reportId: UUID,
        val logs: String,
        val device: Device
    )
}
