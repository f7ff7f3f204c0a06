package com.obnerex.community.dagger

import android.app.Application

/**
 * Builds the library component for the application and keeps it for every later caller.
 */
class CommunityLibraryInjector(application: Application) {

    init {
        component = DaggerCommunityLibraryComponent.builder()
            .libraryModule(LibraryModule(application))
            .build()
    }

    companion object {
        /**
         * Reading before an injector exists throws; building another injector replaces the graph.
         */
        lateinit var component: CommunityLibraryComponent
            private set
    }
}
