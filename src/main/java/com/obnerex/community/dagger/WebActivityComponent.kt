/*
 * Builds the graph of one CommunitiesWebviewActivity on top of CommunityLibraryComponent, whose
 * exposed members supply the app-wide objects. WebModule holds the activity and hands it out as
 * itself, as the CoroutineScope and as the source of BootConfig. Anything marked @WebActivity, by
 * annotation on its class or on its provider, is created once per component and shared within it,
 * so a new component gives new instances. Page interfaces are added to a Set<JsInterface>
 * multibinding that any object in this graph can inject.
 */
package com.obnerex.community.dagger

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.activity.CustomTabsManager
import com.obnerex.community.ailtn.AiltnJsInterface
import com.obnerex.community.ailtn.AiltnSendLogsHandler
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.ailtn.SessionManager
import com.obnerex.community.bridge.CommunityWebViewJavaScriptEvaluator
import com.obnerex.community.bridge.JavaScriptEvaluator
import com.obnerex.community.contacts.ContactsFetcher
import com.obnerex.community.contacts.ContactsJsInterface
import com.obnerex.community.interfaces.JsInterface
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.sdk.UserManager
import com.obnerex.community.supercharger.WebviewSuperCharger
import com.obnerex.community.webview.CommunityWebViewClient
import com.obnerex.community.webview.CommunityWebViewEngine
import com.obnerex.community.webview.JsInterfaceManager
import com.obnerex.community.webview.WebViewClientErrorHandler
import com.salesforce.androidsdk.config.BootConfig
import dagger.Component
import dagger.Module
import dagger.Provides
import dagger.multibindings.IntoSet
import javax.inject.Scope
import kotlinx.coroutines.CoroutineScope

/**
 * The graph of one community screen: its web view, clients and page interfaces.
 */
@WebActivityComponent.WebActivity
@Component(dependencies = [CommunityLibraryComponent::class], modules = [WebActivityComponent.WebModule::class])
interface WebActivityComponent {

    fun inject(activity: CommunitiesWebviewActivity)

    @Scope
    @Retention(AnnotationRetention.RUNTIME)
    annotation class WebActivity

    @Module
    class WebModule(private val activity: CommunitiesWebviewActivity) {

        @Provides
        fun activity() = activity

        /**
         * The activity itself is the CoroutineScope, so work launched by Promise, the contacts
         * import or the download manager runs in the activity's scope.
         */
        @Provides
        fun scope(): CoroutineScope = activity

        @Provides
        fun bootConfig(): BootConfig = activity.bootConfig

        @Provides
        fun javaScriptEvaluator(evaluator: CommunityWebViewJavaScriptEvaluator): JavaScriptEvaluator = evaluator

        /**
         * Scoped so the instance put into the set and any direct injection of AiltnJsInterface are
         * the same object.
         */
        @Provides
        @WebActivity
        fun ailtnJsInterface(
            logger: Logger,
            networkConnectivity: NetworkConnectivity,
            handler: AiltnSendLogsHandler,
            userManager: UserManager,
            markerScope: MarkerScope<GlobalMarker>
        ) = AiltnJsInterface(logger, networkConnectivity, handler, userManager, activity, markerScope)

        @Provides
        @WebActivity
        fun customTabsManager(sessionManager: SessionManager, markerScope: MarkerScope<GlobalMarker>) =
            CustomTabsManager(activity, sessionManager, markerScope)

        @Provides
        @WebActivity
        fun contactsFetcher(userManager: UserManager) = ContactsFetcher(activity, userManager, activity)

        /**
         * Passes activity.bootConfig directly, the same value the bootConfig provider gives.
         */
        @Provides
        @WebActivity
        fun webViewClient(
            engine: CommunityWebViewEngine,
            logger: Logger,
            userManager: UserManager,
            superCharger: WebviewSuperCharger,
            jsInterfaceManager: JsInterfaceManager,
            markerScope: MarkerScope<GlobalMarker>,
            errorHandler: WebViewClientErrorHandler
        ) = CommunityWebViewClient(
            engine, activity, logger, userManager, superCharger, jsInterfaceManager, activity.bootConfig, markerScope, errorHandler
        )

        @Provides
        @IntoSet
        fun ailtn(jsInterface: AiltnJsInterface): JsInterface = jsInterface

        @Provides
        @IntoSet
        fun contacts(jsInterface: ContactsJsInterface): JsInterface = jsInterface
    }
}
