package com.obnerex.community.activity

import android.content.Context

import com.google.android.material.textfield.TextInputLayout
import com.obnerex.community.library.BuildConfig
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import com.salesforce.androidsdk.config.LoginServerManager
import com.shell.sitibv.myjiffylube.R

import java.net.URL

import kotlinx.android.synthetic.main.playground_selector_screen.advancedOptionsToggleButton
import kotlinx.android.synthetic.main.playground_selector_screen.communitySpinner
import kotlinx.android.synthetic.main.playground_selector_screen.eulaAcceptButton
import kotlinx.android.synthetic.main.playground_selector_screen.launchCommunityButton
import kotlinx.android.synthetic.main.playground_selector_screen.loginUrlInputEditTextLayout
import kotlinx.android.synthetic.main.playground_selector_screen.urlInputTextLayout
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Renaming this file or the key below forgets every accepted EULA.
 */
private const val PLAYGROUND_PREFERENCES = "playground"
/**
 * Holds the last accepted EULA version. -1 is read when none was ever accepted.
 */
private const val EULA_ACCEPTED_VERSION = "eulaAcceptedVersion"
/**
 * Every add uses this one name.
 */
private const val PLAYGROUND_LOGIN_SERVER = "Playground Community"

/**
 * A field whose layout tag is this may be left empty: it then shows no error.
 */
private const val OPTIONAL_FIELD_TAG = "optional"

/**
 * The panel of the playground selector that is visible; None hides both.
 */
enum class Layout { None, CommunitySelection, Eula }

/**
 * The result of reading a URL field.
 */
sealed class GetUrlResult {
    data class Success(val url: URL) : GetUrlResult()
    object SuccessButEmpty : GetUrlResult()
    data class Invalid(val reason: String) : GetUrlResult()
}

/**
 * Reads the field as an http(s) URL with a host. A good URL clears the field's error; an invalid
 * one sets it. An empty field gives SuccessButEmpty, and shows a "required" error unless the field
 * is tagged optional in the layout.
 */
fun TextInputLayout.getUrl(): GetUrlResult {
    // A layout with no edit text reads as empty. Surrounding spaces are trimmed and don't count as
    // text.
    val text = editText?.text?.toString()?.trim().orEmpty()
    if (text.isEmpty()) {
        // The empty result is returned whether or not the field is optional. The tag only decides
        // the error.
        error = if (tag == OPTIONAL_FIELD_TAG) null else context.getString(R.string.playground_url_required)
        return GetUrlResult.SuccessButEmpty
    }
    // toURI rejects what URL lets through, such as spaces.
    val url = runCatching { URL(text).also { it.toURI() } }.getOrNull()
    // A parsed URL is still rejected for any other protocol, such as ftp, or for an empty host.
    if (url == null || url.protocol !in setOf("http", "https") || url.host.isNullOrEmpty()) {
        val reason = context.getString(R.string.playground_url_invalid)
        error = reason
        return GetUrlResult.Invalid(reason)
    }
    error = null
    return GetUrlResult.Success(url)
}

/**
 * The error is cleared without a check, as the value is already a URL.
 */
fun TextInputLayout.setUrl(url: URL) {
    editText?.setText(url.toString())
    error = null
}

/**
 * Wires the selector's views, then shows the EULA until the current
 * BuildConfig.PLAYGROUND_EULA_VERSION is accepted, and the community selection after.
 */
fun onCreatePlayground(activity: PlaygroundSelectorActivity): Unit = with(activity) {
    val preferences = getSharedPreferences(PLAYGROUND_PREFERENCES, Context.MODE_PRIVATE)
    eulaAcceptButton.setOnClickListener {
        // Stores the current version. Raising PLAYGROUND_EULA_VERSION shows the EULA again to
        // everyone.
        preferences.edit().putInt(EULA_ACCEPTED_VERSION, BuildConfig.PLAYGROUND_EULA_VERSION).apply()
        toggleLayoutVisibility(Layout.CommunitySelection)
    }

    loadServerList()
    // The spinner selects its first item once laid out, which fills the fields with it.
    communitySpinner.onItemSelectedListener = activity
    // Runs in the activity's own coroutine scope, which ends with the activity.
    launchCommunityButton.setOnClickListener { launch { validateAndLaunchCommunity() } }
    advancedOptionsToggleButton.setOnClickListener { launch { toggleAdvancedOptions() } }

    // Only an exact match counts, so an older stored version shows the EULA again.
    val accepted = preferences.getInt(EULA_ACCEPTED_VERSION, -1) == BuildConfig.PLAYGROUND_EULA_VERSION
    toggleLayoutVisibility(if (accepted) Layout.CommunitySelection else Layout.Eula)
}

/**
 * Fills the community URL and login URL fields from a community of the bundled list. A login host
 * without a scheme is taken as https.
 */
fun selectCommunity(community: PlaygroundSelectorActivity.Community, activity: PlaygroundSelectorActivity) {
    val loginHost = community.loginHost.let { if ("://" in it) it else "https://$it" }
    // A malformed bundled URL throws here.
    activity.urlInputTextLayout.setUrl(URL(community.unauthenticatedStartPage))
    activity.loginUrlInputEditTextLayout.setUrl(URL(loginHost))
}

/**
 * Adds the login URL as a custom login server; adding it also selects it.
 */
fun selectCustom(loginServerManager: LoginServerManager, loginUrl: URL) {
    // The server is always added under the same name.
    loginServerManager.addCustomLoginServer(PLAYGROUND_LOGIN_SERVER, loginUrl.toString())
}

/**
 * PlaygroundUrlEntered with a community URL and a login URL of its own.
 */
fun validateUrlEvent(result: GetUrlResult.Success): InstrumentationEventBuilder.() -> Unit =
    urlEvent(result.url, loginUrlEmpty = false)

/**
 * PlaygroundUrlEntered with a community URL whose login URL was left empty.
 */
fun emptyUrlEvent(result: GetUrlResult.Success): InstrumentationEventBuilder.() -> Unit =
    urlEvent(result.url, loginUrlEmpty = true)

/**
 * The returned block fills the builder when the event is built.
 */
private fun urlEvent(url: URL, loginUrlEmpty: Boolean): InstrumentationEventBuilder.() -> Unit = {
    attributes(JSONObject().put("url", url.toString()).put("loginUrlEmpty", loginUrlEmpty))
}
