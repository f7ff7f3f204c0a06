/*
 * Holds the Application given by CommunityLibraryInjector and turns it into bindings for
 * CommunityLibraryComponent. Providers marked @Singleton are cached once per component; the rest
 * run again on every request, so their results are shared only when the provider returns the same
 * object each time.
 */
package com.obnerex.community.dagger

import android.app.Application
import android.content.Context
import com.obnerex.community.ailtn.AndroidTime
import com.obnerex.community.ailtn.SessionManager
import com.obnerex.community.app.MarketingCloudManager
import com.obnerex.community.drawer.DrawerManager
import com.obnerex.community.interfaces.LocalLogger
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.marker.MarkerManager
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.sdk.CommunitySDKManager
import com.obnerex.community.sdk.UserManager
import com.salesforce.androidsdk.app.SalesforceSDKManager
import com.salesforce.androidsdk.config.LoginServerManager
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import dagger.Module
import dagger.Provides
import io.objectbox.BoxStore
import javax.inject.Singleton

/**
 * Provides what has no @Inject constructor: the application, its configuration and the classes
 * built with plain parameters.
 */
@Module
class LibraryModule(private val application: Application) {

    @Provides
    fun application(): Application = application

    /**
     * Anything asking for a Context gets the Application, never an activity, so singletons that
     * hold it do not keep a screen alive.
     */
    @Provides
    fun context(): Context = application

    @Provides
    @Singleton
    fun facade(): AndroidFacade3 = AndroidFacade3.load(application)

    /**
     * Binds the Logger interface to LocalLogger, which Dagger builds from its own binding.
     */
    @Provides
    fun logger(logger: LocalLogger): Logger = logger

    /**
     * Unscoped, yet each call returns the same GlobalMarkerScope value.
     */
    @Provides
    fun markerScope(): MarkerScope<GlobalMarker> = GlobalMarkerScope

    @Provides
    @Singleton
    fun markerManager(userManager: UserManager) = MarkerManager<GlobalMarker>(application, userManager)

    /**
     * One store per component, which SessionManager and any other user share.
     */
    @Provides
    @Singleton
    fun boxStore() = BoxStore(application)

    @Provides
    @Singleton
    fun sessionManager(boxStore: BoxStore, androidTime: AndroidTime, markerScope: MarkerScope<GlobalMarker>) =
        SessionManager(boxStore, androidTime, markerScope)

    @Provides
    @Singleton
    fun marketingCloudManager(sdkManager: CommunitySDKManager, facade: AndroidFacade3, markerScope: MarkerScope<GlobalMarker>) =
        MarketingCloudManager(application, sdkManager, facade.marketingCloud, markerScope)

    @Provides
    @Singleton
    fun drawerManager() = DrawerManager(application)

    /**
     * Unscoped: each request reads the login server manager from the SDK's instance at that
     * moment.
     */
    @Provides
    fun loginServerManager(): LoginServerManager = SalesforceSDKManager.getInstance().loginServerManager
}
