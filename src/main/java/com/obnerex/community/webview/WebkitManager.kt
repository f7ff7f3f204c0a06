package com.obnerex.community.webview

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/**
 * Knows the WebView's version once the engine has read its user agent.
 */
@Singleton
class WebkitManager @Inject constructor() {

    /**
     * Null until the user agent is read. getVersion waits on this value.
     */
    private val version = MutableStateFlow<Version?>(null)

    fun setVersionFromUserAgent(userAgent: String) {
        // Each call replaces the version; waiters take the first non-null one.
        version.value = Version.fromUserAgent(userAgent)
    }

    /**
     * Suspends until [setVersionFromUserAgent] has run.
     */
    suspend fun getVersion(): Version = version.filterNotNull().first()

    /**
     * The Chrome major version of the WebView, null when the user agent names none (an old
     * stock WebView, or a test's). An unknown version is not judged too low.
     */
    data class Version(val major: Int?) {
        // A null major is never too low.
        val isTooLow: Boolean
            get() = major != null && major < MIN_MAJOR

        companion object {
            /** The oldest WebView the communities support. */
            const val MIN_MAJOR = 70

            /**
             * Example: "Chrome/69.0.3497.100" gives 69, which is below 70, so it is too low.
             */
            private val chrome = Regex("""Chrome/(\d+)\.""")

            /**
             * With no match, or digits too long for an Int, the major is null.
             */
            fun fromUserAgent(userAgent: String): Version =
                Version(chrome.find(userAgent)?.groupValues?.get(1)?.toIntOrNull())
        }
    }
}
