/*
 * Drives the splash screen of CommunitiesWebviewActivity. It ranks splash errors by priority and
 * switches the layout between splash, Webkit-warning and content modes using parallel 500 ms
 * fades. It also runs a snackbar restart flow that depends on the build type, and opens the
 * WebView provider's store page. startSplash launches a job that hands its injectable checks,
 * connectivity flow and timing to a startSplash overload taking parentScope.
 */
package com.obnerex.community.activity

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.obnerex.community.R
import com.obnerex.community.app.Connectivity
import com.obnerex.community.app.networkConnectivityFlow
import com.obnerex.community.errorcheck.UxCheckSnackbar
import com.obnerex.community.faultcheck.AccessFaultManager
import com.obnerex.community.splash.Stage
import com.obnerex.community.splash.Timing
import com.obnerex.community.view.fadeIn
import com.obnerex.community.view.fadeOut
import com.obnerex.community.webview.WebkitManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import com.obnerex.community.library.R as LibraryR
import com.shell.sitibv.myjiffylube.R as AppR

// A lower priority value means a more important error.
private fun Stage.Error.getPriority(): Int {
    // The when is a returned expression without else, so each new Stage.Error subtype needs its
    // own branch here.
    return when (this) {
        Stage.Error.LoadingTimedOut -> 1
        Stage.Error.NetworkConnectivityLost -> 2
        Stage.Error.SurfaceApiDisabled -> 3
        is Stage.Error.WebkitVersionTooLow -> 4
    }
}

/**
 * Returns 1 when this error is at least as important as other, and also when other is null;
 * returns -1 when other is more important; returns 0 when both have the same priority. Example:
 * LoadingTimedOut (1) against NetworkConnectivityLost (2) gives 1; the reverse gives -1.
 */
internal fun Stage.Error.compareTo(other: Stage.Error?): Int {
    return when {
        other == null -> 1
        other.getPriority() < getPriority() -> -1
        other.getPriority() == getPriority() -> 0
        else -> 1
    }
}

/**
 * Only LoadingTimedOut has priority 1 or lower, so it is the one error that qualifies.
 */
internal fun Stage.Error.isDismissableByJavaScriptCallback(): Boolean {
    return getPriority() <= 1
}

private val CommunitiesWebviewActivity.splashContainer: ConstraintLayout
    get() = findViewById(LibraryR.id.splashContainer)

private val CommunitiesWebviewActivity.invalidWebkitMessage: TextView
    get() = findViewById(LibraryR.id.invalidWebkitMessage)

private val CommunitiesWebviewActivity.invalidWebkitUpdate: Button
    get() = findViewById(LibraryR.id.invalidWebkitUpdate)

/**
 * Playground builds wait for the go-back action and dismissal, then open the playground activity.
 * Publisher builds wait for retry and dismissal, then reload the community. Any other build type
 * returns at once and waits for nothing.
 */
internal suspend fun UxCheckSnackbar.awaitRestart(activity: CommunitiesWebviewActivity) {
    when (activity.facade.buildTypeX) {
        is BuildTypeX.Playground -> {
            awaitAction(
                activity.getString(R.string.ux_check_recover_go_back),
                activity.getString(R.string.ux_problem_playground_community_not_loaded)
            )
            awaitDismiss()
            activity.startPlaygroundActivity()
        }
        is BuildTypeX.Publisher -> {
            awaitAction(
                activity.getString(R.string.ux_check_recover_retry),
                activity.getString(R.string.ux_problem_community_not_loaded)
            )
            awaitDismiss()
            activity.loadCommunity()
        }
        else -> {
        }
    }
}

/**
 * Below API 24 this targets the WebView package; from API 24 on it targets Chrome.
 */
internal fun CommunitiesWebviewActivity.openWebkitOnPlayStore() {
    val packageName =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            "com.google.android.webview"
        } else {
            "com.android.chrome"
        }
    try {
        // If no app handles the market: scheme, the https store page is opened instead.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
    } catch (ignored: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
    }
}

internal suspend fun CommunitiesWebviewActivity.setSplashMode(mode: SplashMode) {
    // coroutineScope keeps this function suspended until every launched fade has finished.
    coroutineScope {
        when (mode) {
            SplashMode.Webkit -> {
                // The colour, message and button are set before the fades start, so the warning is
                // fully shown as the container fades in.
                splashContainer.setBackgroundColor(getColor(AppR.color.safeBackground))
                invalidWebkitMessage.apply {
                    alpha = 1f
                    visibility = View.VISIBLE
                }
                invalidWebkitUpdate.apply {
                    alpha = 1f
                    visibility = View.VISIBLE
                }
                joinAll(
                    launch { lazyCommunityWebView.get().fadeOut(duration = 500) },
                    launch { splashContainer.fadeIn(duration = 500) }
                )
            }
            SplashMode.Splash -> {
                joinAll(
                    launch { lazyCommunityWebView.get().fadeOut(duration = 500) },
                    launch { splashContainer.fadeIn(duration = 500) },
                    launch { invalidWebkitMessage.fadeOut(duration = 500) },
                    launch { invalidWebkitUpdate.fadeOut(duration = 500) }
                )
                // The background is cleared only after the fades, so a colour left by Webkit mode
                // stays visible while the warning fades out.
                splashContainer.background = null
            }
            SplashMode.Content -> {
                joinAll(
                    launch { lazyCommunityWebView.get().fadeIn(duration = 500) },
                    launch { splashContainer.fadeOut(duration = 500) }
                )
            }
        }
    }
}

/**
 * Each check, the connectivity source and the timing can be replaced by passing arguments. The
 * defaults delay the Webkit check by 1 s, the visibility check by 5 s, and time out checking after
 * 10 s.
 */
fun CommunitiesWebviewActivity.startSplash(
    awaitCommunityLoaded: suspend () -> Unit = { ailtnJsInterface.awaitCommunityLoaded() },
    awaitWebkitVersion: suspend () -> WebkitManager.Version = { webkitManager.getVersion() },
    awaitAccessResult: suspend () -> AccessFaultManager.AccessResult = { faultManager.performApiAccessCheck() },
    connectivityFlow: Flow<Connectivity> = application.networkConnectivityFlow(),
    timing: Timing = Timing(
        webkitCheckDelayMs = 1_000,
        visibilityCheckDelayMs = 5_000,
        checkingTimeoutMs = 10_000
    )
): Job {
    // Launches in the activity's own scope and passes that coroutine as parentScope, so cancelling
    // the returned Job ends the splash work.
    return launch {
        startSplash(
            parentScope = this,
            awaitCommunityLoaded,
            awaitWebkitVersion,
            awaitAccessResult,
            connectivityFlow,
            timing
        )
    }
}
