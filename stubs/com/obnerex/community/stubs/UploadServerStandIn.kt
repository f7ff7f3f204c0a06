// Stands in for the feedback upload server (AppCenterLogUploader posts to the facade's
// feedback upload URL), which can't be had here: it answers on localhost for the report it got.
package com.obnerex.community.stubs

import com.fasterxml.jackson.databind.ObjectMapper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/**
 * Answers each POST with {"diagnosticId": <errorReport.reportId>, "diagnosticLink":
 * "http://localhost:<port>/reports/<id>"} and keeps the last request. Tests may replace [respond]
 * to answer with another status or body. Run alone with `main(port)`.
 */
class UploadServerStandIn(port: Int = DEFAULT_PORT) {

    class Request(val method: String, val path: String, val body: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port

    @Volatile
    var lastRequest: Request? = null
        private set

    /** Gives the status and body answering a request's body. */
    @Volatile
    var respond: (String) -> Pair<Int, String> = ::answerFor

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.bufferedReader().use { it.readText() }
            lastRequest = Request(exchange.requestMethod, exchange.requestURI.path, body)
            val (status, answer) = respond(body)
            val bytes = answer.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** 200 with the report's id and link; 400 when the body carries no report id. */
    fun answerFor(body: String): Pair<Int, String> {
        val id = runCatching { mapper.readTree(body).path("errorReport").path("reportId").asText() }.getOrNull()
        if (id.isNullOrEmpty()) return 400 to """{"error": "no errorReport.reportId"}"""
        return 200 to mapper.writeValueAsString(
            mapOf("diagnosticId" to id, "diagnosticLink" to "http://localhost:$port/reports/$id")
        )
    }

    companion object {
        const val DEFAULT_PORT = 8089
        private val mapper = ObjectMapper()

        @JvmStatic
        fun main(args: Array<String>) {
            val server = UploadServerStandIn(args.firstOrNull()?.toInt() ?: DEFAULT_PORT).start()
            println("Upload server stand-in on http://localhost:${server.port}/")
        }
    }
}
