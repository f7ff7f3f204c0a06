/*
 * Sends a feedback UploadRequest to the configured upload URL and turns the answer into an
 * UploadResult. upload serializes the request with the shared Jackson mapper, posts it on the IO
 * dispatcher, and on a 2xx status hands the body to parse; every outcome is logged before it is
 * returned.
 */
package com.obnerex.community.feedback

import android.app.Application
import android.os.Build
import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.obnerex.community.interfaces.LocalLogger
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Posts feedback uploads as JSON to the upload URL of the app's configuration.
 */
@Singleton
class AppCenterLogUploader @Inject constructor(
    val application: Application,
    val localLogConsumer: LocalLogger,
    private val facade: AndroidFacade3
) {
    data class DeviceAttributes(val osName: String, val osVersion: String, val deviceModel: String)

    /**
     * Read once at construction; a null build field becomes an empty string.
     */
    val deviceAttributes = DeviceAttributes("Android", Build.VERSION.RELEASE ?: "", Build.MODEL ?: "")

    @JsonIgnoreProperties(ignoreUnknown = true)
    private data class Answer(val diagnosticId: String, val diagnosticLink: String)

    /**
     * Kotlin-aware mapper, so Answer is read through its constructor and UploadRequest's data
     * classes are written as JSON objects.
     */
    private val mapper = jacksonObjectMapper()

    /**
     * A 2xx answer with a diagnostic id and link is Ok, one without them a ParseError; any other
     * status or an I/O failure is an Error.
     */
    suspend fun upload(request: UploadRequest): UploadResult = withContext(Dispatchers.IO) {
        try {
            // The URL is read from the configuration on every call; opening it does not connect
            // yet.
            val connection = URL(facade.feedback.uploadUrl.toString()).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { mapper.writeValue(it, request) }
                // Reading the status sends the request; a timeout here, after TIMEOUT_MS, surfaces
                // as an IOException caught below.
                val status = connection.responseCode
                // A 404, for example, gives Error("Upload failed with HTTP 404") without reading
                // the body.
                if (status !in 200..299) {
                    UploadResult.Error("Upload failed with HTTP $status")
                } else {
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    parse(body)
                }
            } finally {
                // Runs after parse too, so the connection is released on every path.
                connection.disconnect()
            }
        } catch (e: IOException) {
            UploadResult.Error("Upload failed: $e")
        }.also { localLogConsumer.i("Feedback upload: $it") }
    }

    /**
     * A missing diagnosticId or diagnosticLink fails the read, and a malformed link fails URI;
     * both end as ParseError naming only the exception class, not the body.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun parse(body: String): UploadResult = try {
        val answer = mapper.readValue<Answer>(body)
        UploadResult.Ok(answer.diagnosticId, URI(answer.diagnosticLink))
    } catch (e: Exception) {
        UploadResult.ParseError("Unreadable upload answer: ${e.javaClass.simpleName}")
    }

    private companion object {
        const val TIMEOUT_MS = 30_000
    }
}
