package com.obnerex.community.uri

import com.obnerex.community.dagger.CommunityLibraryInjector
import java.net.URI

/**
 * Where a link leads, as far as the app cares.
 */
sealed class Location {
    /** A web page on another host than the community's. */
    data class Web(val url: URI) : Location()

    /** A page of the community itself (or a link relative to it). */
    data class Community(val url: URI) : Location()

    /** Any other scheme (tel:, mailto:, market:, ...), for another app to open. */
    data class Other(val uri: URI) : Location()

    /** The front door that hands a session to the web view. */
    object FrontDoor : Location()

    /** The web logout page. */
    object Logout : Location()
}

/**
 * Compared with the lowercased scheme, so "HTTPS" matches too.
 */
private val webSchemes = setOf("http", "https")

/**
 * Front door and logout are matched by path on any host; other web links are the community's
 * when their host is the community's (the Playground pick or the facade's community).
 */
fun matchLocation(uri: URI): Location {
    // rawPath is null for opaque URIs such as "mailto:a@b", hence the empty fallback.
    val path = uri.rawPath.orEmpty()
    val scheme = uri.scheme?.lowercase()
    return when {
        // Checked before scheme and host, so these paths match on any host. Front door matches
        // anywhere in the path; logout matches only at its end.
        path.contains("/secur/frontdoor.jsp") -> Location.FrontDoor
        path.endsWith("/secur/logout.jsp") -> Location.Logout
        // A relative link has no scheme, so it counts as the community's.
        scheme == null -> Location.Community(uri)
        scheme !in webSchemes -> Location.Other(uri)
        // Compared case-insensitively; a null host never matches.
        uri.host.equals(communityHost(), ignoreCase = true) -> Location.Community(uri)
        else -> Location.Web(uri)
    }
}

/**
 * Read on each match, so a new Playground pick takes effect at once.
 */
private fun communityHost(): String =
    CommunityLibraryInjector.component.playgroundManager.getUnauthenticatedStartUrl().host
