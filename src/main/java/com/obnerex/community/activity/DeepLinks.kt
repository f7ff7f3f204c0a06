package com.obnerex.community.activity

import android.content.Intent
import com.obnerex.community.uri.Location
import com.obnerex.community.uri.getJavaUri
import com.obnerex.community.uri.matchLocation
import java.net.URI

/**
 * A link the activity was opened with: a page of the community, loaded in place of the start
 * page, or a page elsewhere, shown in a custom tab over the start page.
 */
sealed class DeepLinkResult {
    data class WebDeepLink(val webLocation: Location.Web) : DeepLinkResult()
    data class CommunityDeepLink(val url: URI) : DeepLinkResult()
}

/**
 * Only VIEW intents carry deep links; front door, logout and non-web links give null, so the
 * start page loads as usual.
 */
suspend fun Intent.getDeepLink(): DeepLinkResult? {
    if (action != Intent.ACTION_VIEW) return null
    // A VIEW intent with no data, or whose data gives no java URI, carries no deep link.
    val uri = data?.getJavaUri() ?: return null
    // Any other kind of location is dropped, so the start page loads.
    return when (val location = matchLocation(uri)) {
        is Location.Web -> DeepLinkResult.WebDeepLink(location)
        is Location.Community -> DeepLinkResult.CommunityDeepLink(location.url)
        else -> null
    }
}
