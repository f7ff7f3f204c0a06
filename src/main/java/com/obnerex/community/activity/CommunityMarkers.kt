/*
 * Each extension fills one marker event's attributes with a new JSONObject made only from its
 * arguments.
 */
package com.obnerex.community.activity

import com.obnerex.community.playground.ValidCommunity
import com.obnerex.community.sdk.User
import com.salesforce.androidsdk.analytics.model.InstrumentationEventBuilder
import org.json.JSONObject

/**
 * The attributes of the community screen's marker events.
 */
fun InstrumentationEventBuilder.communitySelectedAction(community: ValidCommunity, user: User) {
    // The user goes in only as loggedIn or guest; any User that is not User.LoggedIn counts as
    // guest.
    attributes(
        JSONObject()
            .put("url", community.url.toString())
            .put("loginUrl", community.loginUrl.toString())
            .put("label", community.label)
            .put("user", if (user is User.LoggedIn) "loggedIn" else "guest")
    )
}

fun InstrumentationEventBuilder.webDeepLinkAction(deepLink: DeepLinkResult.WebDeepLink) {
    // The type field tells the two deep-link kinds apart; a web link's url is taken from its
    // Location.Web.
    attributes(JSONObject().put("type", "web").put("url", deepLink.webLocation.url.toString()))
}

fun InstrumentationEventBuilder.communityDeepLinkAction(deepLink: DeepLinkResult.CommunityDeepLink) {
    attributes(JSONObject().put("type", "community").put("url", deepLink.url.toString()))
}

fun InstrumentationEventBuilder.communityWebViewLoadingUrlAction(url: String) {
    attributes(JSONObject().put("url", url))
}

fun InstrumentationEventBuilder.communityWebViewLoadingWarnAction(e: Throwable) {
    // Throwable.toString gives the class name and message, not the stack trace.
    attributes(JSONObject().put("error", e.toString()))
}
