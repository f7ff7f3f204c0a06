/*
 * Runs the app's start-up work in two hooks: attachBaseContext only installs MultiDex, while
 * onCreate builds the library injector and fills the lateinit fields before anything reads them.
 * onCreate then fires several background coroutines, starts start-up markers, installs the drawer
 * and registers the biometric observer for process and activity lifecycle events.
 */
package com.obnerex.community.app

import android.app.Application
import android.content.Context

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex

import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.ailtn.SessionManager
import com.obnerex.community.biometrics.Biometrics
import com.obnerex.community.dagger.CommunityLibraryInjector
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.feedback.FeedbackManager
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.marker.setColdStart
import com.obnerex.community.marker.start
import com.obnerex.community.supercharger.WebviewSuperCharger

import javax.inject.Inject

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds the application's start-up logic, run from the Application's `onCreate` and
 * `attachBaseContext` hooks.
 */
class CommunitiesAppPresenter(private val application: Application) {

    /**
     * Set only by the inject call in onCreate, so reading any of these fields earlier throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var networkConnectivity: NetworkConnectivity

    @Inject
    lateinit var biometrics: Biometrics

    @Inject
    lateinit var sessionManager: SessionManager

    @Inject
    lateinit var feedbackManager: FeedbackManager

    @Inject
    lateinit var superCharger: WebviewSuperCharger

    @Inject
    lateinit var marketingCloudManager: MarketingCloudManager

    @Inject
    lateinit var drawerManager: DrawerManager

    fun onCreate() {
        CommunityLibraryInjector(application)
        // Must come before every later step, since each one reads an injected field.
        CommunityLibraryInjector.component.inject(this)

        // GlobalScope jobs are tied to no lifecycle, may finish after onCreate returns and have no
        // fixed order among themselves.
        GlobalScope.launch { feedbackManager.registerForCrashes() }
        GlobalScope.launch { sessionManager.update() }

        GlobalMarkerScope.start(GlobalMarker.ColdStart) {
            setColdStart(true, networkConnectivity.isConnected)
        }

        GlobalMarkerScope.start(GlobalMarker.NativeLoad)

        drawerManager.install()

        // Link the bundled web assets
        GlobalScope.launch { superCharger.linkBundledAssets() }

        // Initialize Marketing Cloud if needed
        GlobalScope.launch { marketingCloudManager.initIfNeeded() }

        // One observer receives both process-wide lifecycle changes and per-activity callbacks.
        ProcessLifecycleOwner.get().lifecycle.addObserver(biometrics.biometricLifecycleObserver)
        application.registerActivityLifecycleCallbacks(biometrics.biometricLifecycleObserver)
    }

    fun attachBaseContext(base: Context) {
        // Installs MultiDex at the earliest hook, before onCreate runs.
        MultiDex.install(application)
    }
}
