package com.obnerex.community.webview

import com.obnerex.community.dagger.WebActivityComponent
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.markError
import java.net.URI
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Records the web view's load errors: a log line and an error marker. The query is left out of
 * both, since a URL's query can carry a session.
 */
@WebActivityComponent.WebActivity
class WebViewClientErrorHandler @Inject constructor(
    private val logger: Logger,
    private val scope: CoroutineScope,
    markerScope: MarkerScope<GlobalMarker>
) : MarkerScope<GlobalMarker> by markerScope {

    fun onError(uri: URI, code: Int, description: String?) {
        val page = URI(uri.scheme, uri.authority, uri.path, null, null).toString()
        logger.w("The web view could not load $page: $code ${description.orEmpty()}")
        // The marker is recorded in the scope, so onError returns without waiting for it.
        scope.launch {
            markError(GlobalMarker.CommunityWebViewLoadingUrl) {
                // A null description is left out, since org.json's put with null removes the key.
                attributes(
                    JSONObject().put("url", page).put("code", code).put("description", description)
                )
            }
        }
    }
}
