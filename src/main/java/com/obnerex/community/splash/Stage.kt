package com.obnerex.community.splash

import com.obnerex.community.webview.WebkitManager

/**
 * What the splash can meet. Only errors are named: the splash's own progress needs no stage.
 */
sealed class Stage {

    /**
     * An error the splash shows; when two meet, compareTo (SplashExtensions.kt) picks the one
     * that stays.
     */
    sealed class Error : Stage() {
        /**
         * Shown once loading runs past Timing.checkingTimeoutMs.
         */
        object LoadingTimedOut : Error()
        object NetworkConnectivityLost : Error()
        object SurfaceApiDisabled : Error()
        /**
         * Carries the version that was read, so it can be shown with the error.
         */
        data class WebkitVersionTooLow(val version: WebkitManager.Version) : Error()
    }
}
