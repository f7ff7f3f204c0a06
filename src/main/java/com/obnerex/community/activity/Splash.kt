package com.obnerex.community.activity

import android.widget.Button
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.obnerex.community.R
import com.obnerex.community.app.Connectivity
import com.obnerex.community.errorcheck.UxCheckSnackbar
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.splash.Stage
import com.obnerex.community.splash.Timing
import com.obnerex.community.view.awaitClick
import com.obnerex.community.webview.WebkitManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import com.obnerex.community.library.R as LibraryR

/**
 * Runs the splash as children of [parentScope], all counted from now: the splash shows until the
 * community reports that it loaded, then the content fades in, unless the WebKit check sends the
 * screen to its WebKit mode instead. Each check reports its error to one [SplashErrors].
 */
internal fun CommunitiesWebviewActivity.startSplash(
    parentScope: CoroutineScope,
    awaitCommunityLoaded: suspend () -> Unit,
    awaitWebkitVersion: suspend () -> WebkitManager.Version,
    awaitAccessResult: suspend () -> AccessFaultManager.AccessResult,
    connectivityFlow: Flow<Connectivity>,
    timing: Timing
) {
    // Awaited once and shared, so the load report serves every check.
    val loaded = parentScope.async { awaitCommunityLoaded() }
    // The WebKit check starts only after webkitCheckDelayMs.
    val version = parentScope.async {
        delay(timing.webkitCheckDelayMs)
        awaitWebkitVersion()
    }
    // The timeout watch awaits the same shared load.
    val errors = SplashErrors(this, parentScope, timing.checkingTimeoutMs, loaded)

    parentScope.launch {
        // The splash shows at once, before any check has an answer.
        setSplashMode(SplashMode.Splash)
        val webkitVersion = version.await()
        if (webkitVersion.isTooLow) {
            // The WebKit screen stays: the page can't be trusted to work, whatever it reports.
            errors.report(Stage.Error.WebkitVersionTooLow(webkitVersion))
            setSplashMode(SplashMode.Webkit)
            val update = findViewById<Button>(LibraryR.id.invalidWebkitUpdate)
            // This loop never ends, so Content is never set. Each click opens the store again,
            // until the parent scope is cancelled.
            while (true) {
                update.awaitClick()
                openWebkitOnPlayStore()
            }
        }
        // Content shows only when WebKit is new enough and the community has loaded.
        loaded.await()
        setSplashMode(SplashMode.Content)
    }
    parentScope.launch {
        loaded.await()
        // Once loaded, the errors the page's callback may dismiss are dropped. The others stay.
        errors.clear { it.isDismissableByJavaScriptCallback() }
    }
    parentScope.launch {
        delay(timing.visibilityCheckDelayMs)
        // Until then, reported errors are only collected, and none is shown.
        errors.visible = true
    }
    // The timeout counts from here, like the other checks.
    errors.watchLoading()
    parentScope.launch {
        connectivityFlow.collect { connectivity ->
            when (connectivity) {
                // The flow is distinct, so each report follows a real change of state.
                Connectivity.Disconnected -> errors.report(Stage.Error.NetworkConnectivityLost)
                Connectivity.Connected -> errors.clear { it == Stage.Error.NetworkConnectivityLost }
            }
        }
    }
    parentScope.launch {
        // Only Denied reports an error; any other result adds nothing.
        if (awaitAccessResult() is AccessFaultManager.AccessResult.Denied) {
            errors.report(Stage.Error.SurfaceApiDisabled)
        }
    }
}

/**
 * The errors the splash's checks have reported and not cleared. Once [visible], the most
 * important of them (compareTo) is shown, each in a bar of its own; the WebKit error has its own
 * screen and shows no bar. Everything runs on the main thread.
 */
private class SplashErrors(
    private val activity: CommunitiesWebviewActivity,
    private val scope: CoroutineScope,
    private val checkingTimeoutMs: Long,
    private val loaded: Deferred<Unit>
) {
    /**
     * A set, so a repeated report keeps one entry.
     */
    private val errors = mutableSetOf<Stage.Error>()
    private var shown: Stage.Error? = null
    private var shownJob: Job? = null

    var visible = false
        set(value) {
            field = value
            update()
        }

    fun report(error: Stage.Error) {
        errors += error
        update()
    }

    fun clear(predicate: (Stage.Error) -> Boolean) {
        errors.removeAll(predicate)
        update()
    }

    /**
     * Reports LoadingTimedOut when the community has not loaded within the timeout from now.
     */
    fun watchLoading() {
        scope.launch {
            if (withTimeoutOrNull(checkingTimeoutMs) { loaded.await() } == null) {
                report(Stage.Error.LoadingTimedOut)
            }
        }
    }

    private fun update() {
        // Starts from null, so the first error is compared with null. On a tie the earlier
        // reported error stays, as the set keeps insertion order.
        val top = errors.fold(null as Stage.Error?) { best, error ->
            if (error.compareTo(best) > 0) error else best
        }
        // Nothing changes while hidden, or while the top error already shows.
        if (!visible || top == shown) return
        // Cancelling runs present's finally, which dismisses the old bar.
        shownJob?.cancel()
        shown = top
        // When no error is left, nothing is launched and no bar shows.
        shownJob = top?.let { scope.launch { present(it) } }
    }

    private suspend fun present(error: Stage.Error) {
        // WebKit ends at once. It stays shown, so no lesser error gets a bar while it is top.
        if (error is Stage.Error.WebkitVersionTooLow) return
        val bar = UxCheckSnackbar.make(
            scope,
            activity.findViewById<CoordinatorLayout>(LibraryR.id.coordinator)
        )
        try {
            if (error == Stage.Error.LoadingTimedOut) {
                // Suspends until the user asks to retry.
                bar.awaitRestart(activity)
                // The retry loads again, so the timeout starts over; going back leaves the screen.
                if (!activity.isFinishing) watchLoading()
                // clear calls update, which cancels this job and presents the next error. The
                // finally still dismisses this bar.
                clear { it == error }
            } else {
                val message = when (error) {
                    // Every other error that reaches here gets the surface-API message.
                    Stage.Error.NetworkConnectivityLost -> R.string.ux_problem_network_connectivity_lost
                    else -> R.string.ux_problem_surface_api_disabled
                }
                bar.setModeMessage(activity.getString(message))
                bar.show()
                // The bar stays until update cancels this job.
                awaitCancellation()
            }
        } finally {
            // A bar that is gone or never shown ignores this.
            bar.dismiss()
        }
    }
}
