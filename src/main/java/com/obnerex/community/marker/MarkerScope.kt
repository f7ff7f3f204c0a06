package com.obnerex.community.marker

/**
 * Gives the marker functions (mark, start, end, ...) the manager that holds their pending events.
 */
interface MarkerScope<M : Enum<M>> {
    /**
     * A class can delegate to another scope with "by", as WebViewClientErrorHandler does.
     */
    val markerManager: MarkerManager<M>
}
