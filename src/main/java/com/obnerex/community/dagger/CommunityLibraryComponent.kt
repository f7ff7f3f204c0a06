/*
 * Declares the application-wide Dagger graph, built from LibraryModule by
 * CommunityLibraryInjector. WebActivityComponent lists it as a dependency, and a dependent
 * component sees only the objects exposed as members here, not the bindings inside LibraryModule.
 */
package com.obnerex.community.dagger

import android.app.Application
import com.obnerex.community.activity.PlaygroundSelectorActivity
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.ailtn.SessionManager
import com.obnerex.community.app.CommunitiesAppPresenter
import com.obnerex.community.app.MarketingCloudManager
import com.obnerex.community.biometrics.Biometrics
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.feedback.FeedbackManager
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerManager
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.playground.PlaygroundManager
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.sdk.UserManager
import com.obnerex.community.supercharger.WebviewSuperCharger
import com.obnerex.community.webview.WebkitManager
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import dagger.Component
import javax.inject.Singleton

/**
 * The application-wide graph; the web activity's component reads its singletons through these
 * members.
 */
@Singleton
@Component(modules = [LibraryModule::class])
interface CommunityLibraryComponent {
    /**
     * Each getter is a provision method; removing one breaks the WebActivityComponent providers
     * that take that type, such as Logger, UserManager, SessionManager or WebviewSuperCharger.
     */
    val application: Application
    val logger: Logger
    val sessionManager: SessionManager
    val sdkManager: CommunitySDKManager
    /**
     * Dagger keys include the type argument, so these must match MarkerManager<GlobalMarker> and
     * MarkerScope<GlobalMarker> exactly as they are requested.
     */
    val markerManager: MarkerManager<GlobalMarker>
    val markerScope: MarkerScope<GlobalMarker>
    val userManager: UserManager
    val facade: AndroidFacade3
    val networkConnectivity: NetworkConnectivity
    val biometrics: Biometrics
    val webkitManager: WebkitManager
    val accessFaultManager: AccessFaultManager
    val feedbackManager: FeedbackManager
    val playgroundManager: PlaygroundManager
    val superCharger: WebviewSuperCharger
    val marketingCloudManager: MarketingCloudManager
    val drawerManager: DrawerManager

    fun inject(presenter: CommunitiesAppPresenter)
    fun inject(activity: PlaygroundSelectorActivity)
}
