package com.obnerex.community.supercharger

import android.app.Application
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.library.BuildConfig
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Answers the web view's requests for the Cordova files the app ships, so the page does not fetch
 * them. BuildConfig.ASSETS_UNDER_WWW names them as host and path ("localhost/cordova.js"); each
 * one the app has under assets/www/ (as "cordova.js") is served from there. Also remembers for an
 * hour which URLs the web view requested.
 */
@Singleton
class WebviewSuperCharger @Inject constructor(
    private val application: Application,
    private val logger: Logger
) {
    /**
     * Looked up once, on first use, whichever of the two callers comes first.
     */
    private val bundled: Set<String> by lazy {
        // Opens each asset once to test that it exists. linkBundledAssets forces this on IO, but
        // an earlier interceptFile would run it on its own thread.
        BuildConfig.ASSETS_UNDER_WWW.filter { exists(assetPath(it)) }.toSet()
    }

    private val mutex = Mutex()
    /**
     * Maps each URL to the time it was last requested, in ms. Guarded by mutex.
     */
    private val responses = mutableMapOf<String, Long>()

    suspend fun linkBundledAssets() {
        val count = withContext(Dispatchers.IO) { bundled.size }
        logger.i("Bundled web files: $count of ${BuildConfig.ASSETS_UNDER_WWW.size}")
    }

    fun interceptFile(request: WebResourceRequest): WebResourceResponse? {
        val file = "${request.url.host}${request.url.path}"
        // Null lets the web view load the request as usual.
        if (file !in bundled) return null
        // Only .js gets a script type; every other bundled file is sent as text/plain.
        val mimeType = if (file.endsWith(".js")) "application/javascript" else "text/plain"
        return WebResourceResponse(mimeType, "UTF-8", application.assets.open(assetPath(file)))
    }

    suspend fun addResponse(request: WebResourceRequest) {
        // A repeat request replaces the time, so expiry counts from the latest request.
        mutex.withLock { responses[request.url.toString()] = System.currentTimeMillis() }
    }

    suspend fun clearExpired() {
        // Example: at now = 10,000,000 ms the cutoff is 6,400,000 ms; older entries go.
        val oldest = System.currentTimeMillis() - EXPIRY_MS
        // Removing through the values view also drops the keys.
        mutex.withLock { responses.values.removeAll { it < oldest } }
    }

    /**
     * "localhost/cordova.js" becomes "www/cordova.js"; a name without that prefix is used whole
     * under www/.
     */
    private fun assetPath(file: String) = "www/" + file.removePrefix("localhost/")

    private fun exists(path: String): Boolean = try {
        application.assets.open(path).close()
        true
    } catch (e: IOException) {
        false
    }

    private companion object {
        /**
         * 3,600,000 ms, one hour.
         */
        const val EXPIRY_MS = 60 * 60 * 1000L
    }
}
