package com.obnerex.community

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.browser.customtabs.CustomTabsService
import com.obnerex.community.activity.CommunitiesWebviewActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The host's part: no browser serves custom tabs here, so nothing connects or disconnects. */
fun withoutCustomTabsService() = shadowOf(RuntimeEnvironment.getApplication()).run {
    // Binding for the custom tabs action then returns false, as when no browser provides it.
    declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
    // Unbinding then posts no onServiceDisconnected back to the screen.
    setUnbindServiceCallsOnServiceDisconnected(false)
}

/** The launcher intent of the app, as the host starts it. */
fun launcherIntent(): Intent = RuntimeEnvironment.getApplication().let {
    // The !! throws if the manifest gives this package no launcher activity.
    it.packageManager.getLaunchIntentForPackage(it.packageName)!!
}

/** The screens started for the current Application, and that Application. */
private val screens = mutableListOf<ActivityController<CommunitiesWebviewActivity>>()
private var host: Application? = null

/**
 * Starts the community screen from [intent] and runs the main looper until it asks for its page.
 * As the host's web view would, it reports the page loaded, which ends Cordova's real-time load
 * timeout; the screens of an earlier Application stop loading, as its ended process would.
 */
fun startCommunityScreen(intent: Intent = launcherIntent()): ActivityController<CommunitiesWebviewActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Robolectric builds a new Application for each test. The old one's web views are told to stop
    // loading, then dropped.
    if (app !== host) {
        screens.forEach { it.get().lazyCommunityWebViewEngine.get().cordovaWebView?.stopLoading() }
        screens.clear()
        host = app
    }
    withoutCustomTabsService()
    return Robolectric.buildActivity(CommunitiesWebviewActivity::class.java, intent).setup().also {
        screens += it
        val web = it.get().lazyCommunityWebView.get()
        // The page is asked for after the markers' IO work, unless the screen hands over and finishes.
        idleUntil { it.get().isFinishing || web.url != null }
        web.url?.let { url ->
            shadowOf(web).webViewClient.run { onPageStarted(web, url, null); onPageFinished(web, url) }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Runs the main looper until [done], waiting for other threads; fails after [timeoutMs]. */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        // done() is checked before the deadline, so a condition that is already true passes even
        // with timeoutMs 0.
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
