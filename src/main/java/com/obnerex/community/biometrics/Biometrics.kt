@file:Suppress("DEPRECATION") // the lock dialogs are platform DialogFragments

package com.obnerex.community.biometrics

import android.app.Activity
import android.app.Application
import android.app.DialogFragment
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import com.salesforce.mysalesforce.facade.dsl.AndroidFacade3

import java.lang.ref.WeakReference

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The biometric lock. When the app's configuration turns it on, the community screen is covered by
 * an authentication dialog whenever the app comes back after at least [BACKGROUND_TIMEOUT_MS] in
 * the background. The dialogs are platform DialogFragments, shown
 * through the activity's platform fragment manager.
 */
@Singleton
class Biometrics @Inject constructor(private val facade: AndroidFacade3) {

    companion object {
        /** How long the app may stay in the background before the lock shows again. */
        const val BACKGROUND_TIMEOUT_MS = 60_000L
        /** Request code of the device-credential screen the dialogs start as their fallback. */
        const val DEVICE_CREDENTIAL_REQUEST = 70
        /** Request code of the fingerprint permission the fingerprint dialog asks for. */
        const val FINGERPRINT_PERMISSION_REQUEST = 60
        /**
         * Finding a dialog by this tag stops a second one from showing.
         */
        const val DIALOG_TAG = "biometricLock"
    }

    /** Set on a long enough return; cleared when a dialog shows or unlocks. */
    private var lockDue = false
    /** SystemClock.elapsedRealtime when the app went to the background; null in the foreground. */
    private var backgroundSince: Long? = null
    /**
     * Weak, so a destroyed activity is never kept alive.
     */
    private var startedActivity: WeakReference<Activity>? = null

    val biometricLifecycleObserver = BackgroundObserver()

    /**
     * Registered for the process (ON_STOP / ON_START) and for each activity. Counting started
     * activities gives the same two moments without the process owner's delay, and keeps the
     * started activity whose dialog an activity result dismisses; whichever comes first counts.
     */
    inner class BackgroundObserver : LifecycleEventObserver, Application.ActivityLifecycleCallbacks {
        // The number of started activities; the first start and the last stop mark the switches.
        private var started = 0

        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                // Both observers report. The first to report sets the time, and the later calls do
                // nothing.
                Lifecycle.Event.ON_STOP -> toBackground()
                Lifecycle.Event.ON_START -> toForeground()
                else -> {}
            }
        }

        override fun onActivityStarted(activity: Activity) {
            startedActivity = WeakReference(activity)
            // Post-increment: only the first started activity brings the app to the foreground.
            if (started++ == 0) toForeground()
        }

        override fun onActivityStopped(activity: Activity) {
            // The guard keeps the count from going below zero when a stop comes without a seen
            // start.
            if (started > 0 && --started == 0) toBackground()
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Cleared only when the destroyed activity is the one held.
            if (startedActivity?.get() === activity) startedActivity = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }

    private fun toBackground() {
        // Keeps the earliest time, so a second report does not shorten the wait.
        if (backgroundSince == null) backgroundSince = SystemClock.elapsedRealtime()
    }

    private fun toForeground() {
        backgroundSince?.let {
            // Back after 60,000 ms locks; back after 59,999 ms does not.
            if (SystemClock.elapsedRealtime() - it >= BACKGROUND_TIMEOUT_MS) lockDue = true
        }
        // The second observer's call finds null and changes nothing.
        backgroundSince = null
    }

    /**
     * Shows the lock dialog when the lock is on and due, unless one is showing already: the
     * biometric prompt from API 28, the fingerprint dialog below.
     */
    fun checkBiometricLock(activity: Activity) {
        if (!facade.biometricLock || !lockDue) return
        // Cleared even when a dialog already shows, so one return gives at most one dialog.
        lockDue = false
        val manager = activity.fragmentManager
        if (manager.findFragmentByTag(DIALOG_TAG) != null) return
        // P is API 28.
        val dialog: DialogFragment = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            CommunityBiometricsAuthFragment()
        } else {
            CommunityFingerprintAuthFragment()
        }
        dialog.show(manager, DIALOG_TAG)
    }

    /**
     * Only the device-credential code; the fingerprint permission has its own handler.
     */
    fun isBiometricActivityCode(code: Int): Boolean = code == DEVICE_CREDENTIAL_REQUEST

    /**
     * A confirmed device credential unlocks: the dialog goes and the background time starts over.
     * Any other result leaves the dialog up.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int) {
        if (!isBiometricActivityCode(requestCode) || resultCode != Activity.RESULT_OK) return
        lockDue = false
        // The background time starts over, so the next return is timed afresh.
        backgroundSince = null
        // Looks in the last started activity, which need not be the one that got the result.
        val dialog = startedActivity?.get()?.fragmentManager?.findFragmentByTag(DIALOG_TAG)
        (dialog as? DialogFragment)?.dismissAllowingStateLoss()
    }

    /**
     * A granted fingerprint permission runs the fingerprint dialog's checks again. On a device the
     * activity resumes after this result and the dialog checks in its own onResume; only a dialog
     * that is resumed already is resumed again here.
     */
    fun handlePermissionsResult(code: Int, grants: IntArray, activity: Activity) {
        // An empty grants array, as from a cancelled request, changes nothing.
        if (code != FINGERPRINT_PERMISSION_REQUEST || grants.isEmpty()) return
        // Every permission asked must be granted.
        if (grants.any { it != PackageManager.PERMISSION_GRANTED }) return
        val dialog = activity.fragmentManager.findFragmentByTag(DIALOG_TAG)
        // A dialog that is not resumed yet runs its checks in its own onResume.
        if (dialog is CommunityFingerprintAuthFragment && dialog.isResumed) dialog.onResume()
    }
}
