/*
 * Hosts a community web app inside a Cordova web view, with its helpers supplied by Dagger.
 * Injection runs in makeWebViewEngine and at the top of onCreate, and createViews mounts the
 * engine's view in the coordinator layout. loadUrl works inside a main-scope coroutine: it closes
 * the native-load and cold-start timing markers, picks the page from any deep link in the intent,
 * and records each loaded URL so saved state and loadCommunity can reopen it. A lifecycle registry
 * that the callbacks move by hand serves observers such as the custom tabs manager. Activity and
 * permission results are sent by request code to the helper that asked for them.
 */
package com.obnerex.community.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import com.mobilecommunities.facade.extensions.BuildTypeX
import com.obnerex.community.ailtn.AiltnJsInterface
import com.obnerex.community.ailtn.NetworkConnectivity
import com.obnerex.community.ailtn.SessionManager
import com.obnerex.community.biometrics.Biometrics
import com.obnerex.community.contacts.ContactPickedResult
import com.obnerex.community.contacts.ContactsFetcher
import com.obnerex.community.dagger.CommunityLibraryInjector
import com.obnerex.community.dagger.DaggerWebActivityComponent
import com.obnerex.community.dagger.WebActivityComponent
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.feedback.FeedbackManager
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.marker.End
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.marker.StartMode
import com.obnerex.community.marker.end
import com.obnerex.community.marker.getDuration
import com.obnerex.community.marker.mark
import com.obnerex.community.marker.markWarn
import com.obnerex.community.marker.setColdStart
import com.obnerex.community.marker.start
import com.obnerex.community.playground.PlaygroundManager
import com.obnerex.community.playground.ValidCommunity
import com.obnerex.community.sdk.UserManager
import com.obnerex.community.sdk.addDevDialogGestureSupport
import com.obnerex.community.supercharger.WebviewSuperCharger
import com.obnerex.community.uri.Location
import com.obnerex.community.webview.CommunityWebChromeClient
import com.obnerex.community.webview.CommunityWebView
import com.obnerex.community.webview.CommunityWebViewEngine
import com.obnerex.community.webview.WebkitManager
import com.salesforce.androidsdk.phonegap.ui.SalesforceDroidGapActivity
import com.salesforce.androidsdk.rest.RestClient
import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3
import com.shell.sitibv.myjiffylube.R

import dagger.Lazy

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import org.apache.cordova.CordovaWebViewEngine

/**
 * Coroutines started with launch run on the main dispatcher and are cancelled together by cancel()
 * in onDestroy. The marker calls (start, end, mark, markWarn) come from GlobalMarkerScope through
 * delegation.
 */
@Suppress(Suppressions.TooManyFunctions)
class CommunitiesWebviewActivity : SalesforceDroidGapActivity(),
    CoroutineScope by MainScope(),
    LifecycleOwner,
    MarkerScope<GlobalMarker> by GlobalMarkerScope {

    /**
     * Compared with intent.action in onCreate to switch into the send-feedback path.
     */
    private val SEND_LOGS = "send_logs"

    companion object {
        /**
         * Inside a companion object, this refers to the companion itself, so the key becomes the
         * companion's qualified name plus the suffix, for example
         * "com.obnerex.community.activity.CommunitiesWebviewActivity.Companion.KEY_LAST_URL".
         */
        private val KEY_LAST_URL = this::class.qualifiedName + ".KEY_LAST_URL"

        const val ACTION_INTEGRATION_TEST = "actionIntegrationTest"
    }


    @Inject
    lateinit var networkConnectivity: NetworkConnectivity

    @Inject
    lateinit var lazyCommunityWebView: Lazy<CommunityWebView>

    @Inject
    lateinit var lazyCommunityWebViewEngine: Lazy<CommunityWebViewEngine>

    @Inject
    lateinit var lazyCommunityWebChromeClient: Lazy<CommunityWebChromeClient>

    @Inject
    lateinit var lazyContactsFetcher: Lazy<ContactsFetcher>

    @Inject
    lateinit var biometrics: Biometrics

    @Inject
    lateinit var ailtnJsInterface: AiltnJsInterface

    @Inject
    lateinit var sessionManager: SessionManager

    @Inject
    lateinit var logger: Logger

    @Inject
    lateinit var webkitManager: WebkitManager

    @Inject
    lateinit var userManager: UserManager

    @Inject
    lateinit var accessFaultManager: AccessFaultManager

    @Inject
    lateinit var facade: AndroidFacade3

    /**
     * Built once, on first use. makeWebViewEngine and onCreate inject through this same component,
     * and WebModule receives this activity.
     */
    val component by lazy {
        DaggerWebActivityComponent.builder()
            .communityLibraryComponent(CommunityLibraryInjector.component)
            .webModule(WebActivityComponent.WebModule(this))
            .build()
    }

    @Inject
    internal lateinit var faultManager: AccessFaultManager

    @Inject
    internal lateinit var feedbackManager: FeedbackManager

    @Inject
    internal lateinit var customTabsManager: CustomTabsManager

    @Inject
    lateinit var playgroundManager: PlaygroundManager

    @Inject
    lateinit var superCharger: WebviewSuperCharger

    private lateinit var lifecycleRegistry: LifecycleRegistry
    /**
     * Set by refresh when there is no REST client, cleared by onUserSwitched, and checked in
     * onResume to finish the activity.
     */
    private var shouldFinishOnResume = false
    /**
     * True only between recreate and the next onCreate, so onSaveInstanceState leaves the last URL
     * out of the bundle.
     */
    private var activityReset = false
    /**
     * Written by loadUrlUnconditionally before each load, even one that then throws, and read by
     * loadCommunity to reload the same page.
     */
    private var lastUrl: String? = null

    override fun getLifecycle(): Lifecycle {
        // Created on the first call: the AppCompat constructor asks for it before fields are set.
        if (!::lifecycleRegistry.isInitialized) lifecycleRegistry = LifecycleRegistry(this)
        return lifecycleRegistry
    }

    /**
     * Injects first, so the lazy engine provider exists before the base activity uses the engine.
     * The engine's class name is stored under the "webview" preference.
     */
    override fun makeWebViewEngine(): CordovaWebViewEngine {
        component.inject(this)
        val engine = lazyCommunityWebViewEngine.get()
        preferences.set("webview", engine.javaClass.canonicalName)
        return engine
    }

    override fun createViews() {
        // Places the Cordova web view in the coordinator layout, hidden until the community loads.
        val view = appView.view
        view.id = 100
        view.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setContentView(R.layout.community_webview_screen)
        val coordinatorLayout = findViewById<CoordinatorLayout>(com.obnerex.community.library.R.id.coordinator)
        coordinatorLayout.addView(view)
        view.visibility = View.GONE
        // getInteger can throw NumberFormatException when the stored value does not parse. In that
        // case the stack trace is printed and the view keeps its default background.
        if (preferences.contains("BackgroundColor")) {
            try {
                val backgroundColor = preferences.getInteger("BackgroundColor", Color.BLACK)
                view.setBackgroundColor(backgroundColor)
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }
        }
        view.requestFocusFromTouch()
    }

    /**
     * Injection must come first because every field below is lateinit. The cold-start marker
     * starts only if it is not already running, and it records whether the network was connected.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        component.inject(this)

        start(GlobalMarker.ColdStart, StartMode.IfNotStarted) {
            setColdStart(false, networkConnectivity.isConnected)
        }

        lifecycle.addObserver(customTabsManager)
        super.onCreate(savedInstanceState)

        // if this an integration test, don't show the splash screen.
        if (!isIntegrationTest()) {
            startSplash()
        }

        setTheme(R.style.Theme_CommunityWebView)

        userManager.refresh()

        // Blocks the main thread until the playground answers. When it returns true, onCreate
        // returns early, so the coroutines and the CREATED state below are skipped.
        if (runBlocking { playgroundManager.shouldSetCommunity() }) {
            startPlaygroundActivity(this, FinishOption.FinishActivity)
            return
        }

        if (playgroundManager.mode is BuildTypeX.Playground) {
            // Record which playground community is selected.
            launch {
                val result = playgroundManager.getCommunity()
                if (result is ValidCommunity) {
                    val user = userManager.user
                    mark(GlobalMarker.IsCommunitySelected) {
                        communitySelectedAction(result, user)
                    }
                }
            }
        }

        // Cleared on each creation so this instance saves its URL again unless recreate is called.
        activityReset = false

        // if the intent is to send logs, send them and move the task to the background.
        if (SEND_LOGS == intent.action) {
            // Feedback is sent first, and only after that does the task move to the background,
            // because the steps run in order within one coroutine.
            launch {
                feedbackManager.sendFeedback()
                moveTaskToBack(true)
            }
        }

        // Waits for the web app to report that it has loaded, then closes the WebAppLoaded marker
        // that loadUrl opened.
        launch {
            ailtnJsInterface.awaitCommunityLoaded()
            end(GlobalMarker.WebAppLoaded)
        }

        launch {
            addDevDialogGestureSupport()
        }

        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    /**
     * All work runs in a coroutine, so this returns before the page load starts. The native-load
     * time goes to the JS interface as milliseconds, or -1 if that marker never started. Example:
     * End.Marker with a duration of 850 gives 850, and End.NotStarted gives -1.
     */
    override fun loadUrl(url: String) {

        launch {
            val nativeLoadEnd = end(GlobalMarker.NativeLoad)
            val ms = when (nativeLoadEnd) {
                is End.Marker -> nativeLoadEnd.event.getDuration()
                End.NotStarted -> -1L
            }
            ailtnJsInterface.nativeLoadTime = ms

            end(GlobalMarker.ColdStart)

            start(GlobalMarker.WebAppLoaded)
            if (isIntegrationTest()) {
                logger.i("Not loading $url because this is an integration test")
                return@launch
            }

            // With no deep link, the given URL loads. A web deep link loads the given URL and also
            // opens its web location through custom tabs. A community deep link loads the deep
            // link's own URL in place of the given one.
            when (val deepLink = intent?.getDeepLink()) {
                null -> loadUrlUnconditionally(url)
                is DeepLinkResult.WebDeepLink -> {
                    mark(GlobalMarker.DeepLink) { webDeepLinkAction(deepLink) }
                    loadUrlUnconditionally(url)
                    show(deepLink.webLocation)
                }
                is DeepLinkResult.CommunityDeepLink -> {
                    mark(GlobalMarker.DeepLink) { communityDeepLinkAction(deepLink) }
                    loadUrlUnconditionally(deepLink.url.toString())
                }
            }
        }


    }

    /**
     * Any Throwable from the load is logged as a warning marker and is not rethrown, so a failed
     * load does not stop the calling coroutine.
     */
    @Suppress(Suppressions.TooGenericExceptionCaught)
    private suspend fun loadUrlUnconditionally(url: String) {
        try {
            lastUrl = url
            mark(GlobalMarker.CommunityWebViewLoadingUrl) { communityWebViewLoadingUrlAction(url) }
            super.loadUrl(url)
        } catch (e: Throwable) {
            markWarn(GlobalMarker.CommunityWebViewLoadingUrl) { communityWebViewLoadingWarnAction(e) }
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // A null value, whether absent or saved as null, skips the rewrite and leaves the intent
        // as it was.
        val storedUrl = savedInstanceState.getString(KEY_LAST_URL)
        // Reopen the last page only when no deep link was delivered.
        if (storedUrl != null && runBlocking { intent?.getDeepLink() } == null) {
            // A rewritten copy of the intent, set before super, makes the stored URL look like a view
            // intent, so the later deep link lookup in loadUrl reopens that page.
            intent = Intent(intent).setAction(Intent.ACTION_VIEW).setData(Uri.parse(storedUrl))
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    /**
     * The URL is saved after super, and not at all when the web view is destroyed or a recreate is
     * in progress.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val communityWebView = lazyCommunityWebView.get()
        if (communityWebView != null && !communityWebView.isDestroyed && !activityReset) {
            outState.putString(KEY_LAST_URL, communityWebView.url)
        }
    }

    /**
     * The registry drops to STARTED before super.onPause. The session pause runs later, on the
     * main scope.
     */
    override fun onPause() {
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
        super.onPause()
        launch { sessionManager.pause() }
    }

    /**
     * The finish check comes before the session update and the biometric lock check, so a
     * finishing activity does neither.
     */
    override fun onResume() {
        super.onResume()


        if (shouldFinishOnResume) {
            finish()
            return
        }

        launch { sessionManager.update() }
        launch { superCharger.clearExpired() }
        biometrics.checkBiometricLock(this)
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    /**
     * Runs when the base activity resumes with a REST client, and refreshes the current user.
     */
    override fun onResume(c: RestClient?) {
        super.onResume(c)
        userManager.refresh()
    }


    override fun onStart() {
        super.onStart()
        lifecycleRegistry.currentState = Lifecycle.State.STARTED
    }

    /**
     * Walks back through the web view's history first. Only when it has no history does the
     * default back action run.
     */
    override fun onBackPressed() {

        if (lazyCommunityWebView.get().canGoBack()) {
            lazyCommunityWebView.get().goBack()
            return
        }

        @Suppress(Suppressions.Deprecation)
        super.onBackPressed()
    }

    private fun isIntegrationTest(): Boolean {
        return false
    }

    /**
     * Blocks the caller until the playground manager supplies the start URL, then returns it as a
     * string.
     */
    override fun getUnauthenticatedStartPage(): String {
        return runBlocking {
            playgroundManager.getUnauthenticatedStartUrl().toString()
        }
    }

    /**
     * Reopens the last requested URL if one exists, and otherwise the boot config's
     * unauthenticated start page. Either way it goes through loadUrl and its deep-link handling.
     */
    internal fun loadCommunity() {
        val startUrl = lastUrl ?: bootConfig.unauthenticatedStartPage
        loadUrl(startUrl)
    }

    /**
     * Clears the pending finish so a switched user's activity keeps running on the next resume.
     */
    override fun onUserSwitched() {
        shouldFinishOnResume = false
        userManager.refresh()

    }

    /**
     * Delegates to the contacts fetcher, which is created on first use.
     */
    suspend fun importContacts(): ContactPickedResult.Imported = lazyContactsFetcher.get().importContacts()

    /**
     * After the base refresh, a missing REST client marks the activity to finish on its next
     * resume.
     */
    override fun refresh(url: String?) {
        super.refresh(url)
        shouldFinishOnResume = (restClient == null)
    }

    /**
     * Opening runs on the main scope, so the caller does not wait for the custom tab.
     */
    fun show(web: Location.Web) {
        launch { customTabsManager.show(web) }
    }

    fun show(other: Location.Other) {
        launch { customTabsManager.show(other) }
    }

    /**
     * The biometric and contacts checks run first, then the file chooser code. Any other request
     * code goes to the base activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        when {
            biometrics.isBiometricActivityCode(requestCode) -> biometrics.handleActivityResult(
                requestCode,
                resultCode
            )
            ContactsFetcher.isContactFetcherActivityCode(requestCode) -> lazyContactsFetcher.get().onActivityResult(
                requestCode,
                resultCode,
                intent
            )
            // file chooser result
            requestCode == CommunityWebChromeClient.INPUT_FILE_REQUEST_CODE -> lazyCommunityWebChromeClient.get()
                .onImageFileSelected(resultCode, intent)
            else -> super.onActivityResult(requestCode, resultCode, intent)
        }
    }

    /**
     * Biometric and camera codes match exact constants, while contacts codes are matched by a
     * predicate. Any other code goes to the base activity.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // biometric permissions
            Biometrics.FINGERPRINT_PERMISSION_REQUEST -> biometrics.handlePermissionsResult(
                requestCode,
                grantResults,
                this
            )
            // web chrome client permissions
            CommunityWebChromeClient.PERMISSIONS_REQUEST_CODE_CAMERA -> lazyCommunityWebChromeClient.get()
                .handlePermissionsResult(requestCode, grantResults)
            else -> if (ContactsFetcher.isContactFetcherPermissionCode(requestCode)) {
                lazyContactsFetcher.get().onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults
                )
            } else {
                @Suppress(Suppressions.Deprecation)
                super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            }
        }
    }

    /**
     * The registry reaches DESTROYED before super.onDestroy. cancel() then stops pending
     * coroutines, including one still waiting for the community to load.
     */
    override fun onDestroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        super.onDestroy()
        cancel()
    }

    // A recreated activity does not save its last URL.
    override fun recreate() {
        // This must be set before super.recreate, because recreating calls onSaveInstanceState,
        // which reads this flag.
        activityReset = true
        super.recreate()
    }
}
