/*
 * An activity that lets the user pick a preset community from a spinner, or type a community URL
 * and a login URL, and then opens the community in CommunitiesWebviewActivity. The spinner's
 * presets come from a JSON asset that Jackson reads into Community objects. Choosing a spinner
 * entry or validating the typed URLs both end in launchCommunity, which fills the fields, stores
 * the URLs, selects the login server, waits for logout and then starts the web view. All
 * coroutines run in the activity's MainScope, which onDestroy cancels. Dependencies are injected
 * at the start of onCreate, so the lateinit fields are usable only after that point.
 */
package com.obnerex.community.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.activity.ComponentActivity

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.mobilecommunities.facade.extensions.toLogin
import com.obnerex.community.app.await
import com.obnerex.community.dagger.CommunityLibraryInjector
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.mark
import com.obnerex.community.playground.PlaygroundManager
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.config.LoginServerManager
import com.shell.sitibv.myjiffylube.R

import java.net.URL

import javax.inject.Inject

import kotlinx.android.synthetic.main.playground_selector_screen.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaygroundSelectorActivity : ComponentActivity(), AdapterView.OnItemSelectedListener,
  CoroutineScope by MainScope(), MarkerScope<GlobalMarker> by GlobalMarkerScope {

  /**
   * One preset entry read from the asset JSON; keys other than these three are ignored when
   * parsing.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  data class Community(
    @JsonProperty("label") val label: String,
    @JsonProperty("loginHost") val loginHost: String,
    @JsonProperty("unauthenticatedStartPage") val unauthenticatedStartPage: String
  ) {

    /**
     * ArrayAdapter displays each spinner row through toString, so the label is what the user sees.
     */
    @Suppress("Unused")
    override fun toString(): String = label

  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  class CommunityList(
    @JsonProperty("communities") val communities: Array<Community>
  )

  /**
   * One mapper is kept for the activity and reused by each loadServerList call.
   */
  private val mapper = ObjectMapper()

  @Inject lateinit var loginServerManager: LoginServerManager
  @Inject lateinit var userManager: UserManager
  @Inject lateinit var playgroundManager: PlaygroundManager

  override fun onCreate(savedInstanceState: Bundle?) {
    // Runs first because reading any @Inject lateinit field before it is set throws
    // UninitializedPropertyAccessException.
    CommunityLibraryInjector.component.inject(this)

    // Set before super.onCreate so the theme is in place before any views are created.
    setTheme(R.style.Theme_CommunityPlayground)
    super.onCreate(savedInstanceState)

    setContentView(R.layout.playground_selector_screen)

    // Hides both panels; code that runs later decides which one to show.
    toggleLayoutVisibility(Layout.None)

    // Runs on the main dispatcher of the activity's MainScope and stops when onDestroy cancels
    // that scope.
    launch { onCreatePlayground(this@PlaygroundSelectorActivity) }
  }

  /**
   * Only VISIBLE and GONE are handled; if the layout is INVISIBLE, neither the icon nor the
   * visibility changes.
   */
  suspend fun toggleAdvancedOptions(): Unit = withContext(Dispatchers.Main) {
    when {
      advancedOptionsLayout.visibility == View.VISIBLE -> {
        advancedOptionsToggleButton.icon =
          getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp)
        advancedOptionsLayout.visibility = View.GONE
      }
      advancedOptionsLayout.visibility == View.GONE -> {
        advancedOptionsToggleButton.icon =
          getDrawable(R.drawable.ic_keyboard_arrow_up_black_24dp)
        advancedOptionsLayout.visibility = View.VISIBLE
      }
    }
  }

  fun setAdvancedOptionsOpen() {
    advancedOptionsToggleButton.icon = getDrawable(R.drawable.ic_keyboard_arrow_up_black_24dp)
    advancedOptionsLayout.visibility = View.VISIBLE
  }

  /**
   * Both panels are hidden first, so at most one is visible; for any other value, both stay
   * hidden.
   */
  fun toggleLayoutVisibility(layout: Layout) {
    playgroundCommunitySelection.visibility = View.GONE
    playgroundEula.visibility = View.GONE

    when (layout) {
      Layout.CommunitySelection -> playgroundCommunitySelection.visibility = View.VISIBLE
      Layout.Eula -> playgroundEula.visibility = View.VISIBLE
      else -> {}
    }
  }

  /**
   * The button stays disabled while this runs, which blocks repeat taps, and each exit path turns
   * it back on. A bad community URL stops here. A valid login URL is used as given. An empty login
   * URL is replaced by toLogin of the community URL. Any other login result opens advanced options
   * so the user can see that field.
   */
  suspend fun validateAndLaunchCommunity() {
    launchCommunityButton.isEnabled = false

    val communityUrlResult = urlInputTextLayout.getUrl()
    val loginUrlResult = loginUrlInputEditTextLayout.getUrl()

    when {
      communityUrlResult !is GetUrlResult.Success -> {
        launchCommunityButton.isEnabled = true
        return
      }
      loginUrlResult is GetUrlResult.Success -> {
        mark(GlobalMarker.PlaygroundUrlEntered, validateUrlEvent(communityUrlResult))
        launchCommunity(communityUrlResult.url, loginUrlResult.url)
      }
      loginUrlResult == GetUrlResult.SuccessButEmpty -> {
        mark(GlobalMarker.PlaygroundUrlEntered, emptyUrlEvent(communityUrlResult))

        val communityUrl = communityUrlResult.url
        val loginUrl = communityUrlResult.url.toLogin
        launchCommunity(communityUrl, loginUrl)
      }
      else -> {
        setAdvancedOptionsOpen()
        launchCommunityButton.isEnabled = true
        return
      }
    }

    launchCommunityButton.isEnabled = true
  }

  fun loadServerList() {
    val communities = mapper.readValue(assets.open("playgroundcommunities.json"),
      CommunityList::class.java)

    communitySpinner.adapter =
      ArrayAdapter<Community>(this, android.R.layout.simple_spinner_item, communities.communities)
  }

  /**
   * Steps run in order: the logout is awaited before the web view starts. finish() removes this
   * screen, so Back does not return to it.
   */
  suspend fun launchCommunity(communityUrl: URL, loginUrl: URL) {
    populateUrls(communityUrl, loginUrl)

    playgroundManager.setCommunity(communityUrl, loginUrl, "Playground Community")
    selectCustom(loginServerManager, loginUrl)
    userManager.logout(null, false).await()

    startActivity(Intent(applicationContext, CommunitiesWebviewActivity::class.java))
    finish()
  }

  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // This is a callback, so easiest just to launch a new co-routine to handle
    // if the user is actually changing.
    (parent?.getItemAtPosition(position) as Community).let { selectedCommunity ->
      launch {
        selectCommunity(selectedCommunity, this@PlaygroundSelectorActivity)
      }
    }
  }

  /**
   * Cancels the MainScope so coroutines still pending from onCreate or from spinner selections
   * stop with the activity.
   */
  override fun onDestroy() {
    super.onDestroy()
    cancel()
  }

  override fun onNothingSelected(parent: AdapterView<*>?) {
    TODO("not implemented")
  }

  /**
   * Writes the URLs being launched back into both input fields, so those fields show the values in
   * use even when they came from the spinner.
   */
  suspend fun populateUrls(communityUrl: URL, loginUrl: URL) {
    urlInputTextLayout.setUrl(communityUrl)
    loginUrlInputEditTextLayout.setUrl(loginUrl)
  }

}
