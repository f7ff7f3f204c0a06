package com.obnerex.community.playground

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import java.net.MalformedURLException
import java.net.URL
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The community a Playground app has picked, or [CommunityResult.None] when none is stored.
 */
sealed class CommunityResult {
    /**
     * ValidCommunity lives outside this class but is still a subclass, so a when must list it too.
     */
    object None : CommunityResult()
}

/**
 * The pick is shown by label and opened from url; loginUrl is stored beside it.
 */
data class ValidCommunity(val url: URL, val loginUrl: URL, val label: String) : CommunityResult()

/**
 * Keeps the Playground community in shared preferences, so the pick outlives a restart. Publisher
 * apps always use the facade's community.
 */
@Singleton
class PlaygroundManager @Inject constructor(
    private val application: Application,
    private val facade: AndroidFacade3
) {
    /**
     * Looked up on each access; the platform returns the same instance for one name.
     */
    private val preferences: SharedPreferences
        get() = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Read from the facade each time; nothing here stores it.
     */
    val mode: BuildTypeX
        get() = facade.buildTypeX

    /**
     * True only for a Playground app that has no community stored yet.
     */
    suspend fun shouldSetCommunity(): Boolean =
        mode is BuildTypeX.Playground && getCommunity() !is ValidCommunity

    /**
     * A stored value that no longer parses counts as no community.
     */
    fun getCommunity(): CommunityResult {
        // A stored string that URL refuses, such as one with an unknown protocol, reads as null
        // here.
        val url = preferences.getString(KEY_URL, null)?.toUrlOrNull()
        val loginUrl = preferences.getString(KEY_LOGIN_URL, null)?.toUrlOrNull()
        val label = preferences.getString(KEY_LABEL, null)
        // All three keys must be present and parse; one missing gives None.
        return if (url != null && loginUrl != null && label != null) {
            ValidCommunity(url, loginUrl, label)
        } else {
            CommunityResult.None
        }
    }

    fun setCommunity(url: URL, loginUrl: URL, label: String) {
        // apply writes to disk later, but a getCommunity call right after already sees the new
        // values.
        preferences.edit()
            .putString(KEY_URL, url.toString())
            .putString(KEY_LOGIN_URL, loginUrl.toString())
            .putString(KEY_LABEL, label)
            .apply()
    }

    /**
     * The page a guest starts on: the stored community in Playground mode (the facade's until one
     * is picked), the facade's community in Publisher mode.
     */
    fun getUnauthenticatedStartUrl(): URL = when (mode) {
        is BuildTypeX.Playground -> (getCommunity() as? ValidCommunity)?.url ?: facade.communityUrl
        is BuildTypeX.Publisher -> facade.communityUrl
    }

    /**
     * Only MalformedURLException is caught; any other exception from URL still reaches the caller.
     */
    private fun String.toUrlOrNull(): URL? = try {
        URL(this)
    } catch (e: MalformedURLException) {
        null
    }

    private companion object {
        const val PREFERENCES = "com.obnerex.community.playground"
        const val KEY_URL = "url"
        const val KEY_LOGIN_URL = "loginUrl"
        const val KEY_LABEL = "label"
    }
}
