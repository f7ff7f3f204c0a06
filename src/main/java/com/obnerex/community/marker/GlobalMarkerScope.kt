package com.obnerex.community.marker

import com.obnerex.community.dagger.CommunityLibraryInjector

/**
 * The app-wide scope. The manager is read from the library component on each access, so it follows
 * the component that is current.
 */
object GlobalMarkerScope : MarkerScope<GlobalMarker> {
    /**
     * Keep this a getter; a stored value would hold on to a replaced component's manager.
     */
    override val markerManager: MarkerManager<GlobalMarker>
        get() = CommunityLibraryInjector.component.markerManager
}
