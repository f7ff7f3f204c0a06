/*
 * Drives the community screen's biometric lock under Robolectric. Each test starts the screen,
 * sends it to the background for a set time, and then works the lock dialog stored under
 * Biometrics.DIALOG_TAG. The top-level helpers all idle the main looper after every simulated
 * event, so posted work has finished before an assertion reads the dialog. Prompt results come
 * either from ShadowBiometricPrompt or from calling the prompt's service receiver directly. The
 * dialog's visible buttons are read back as labels in layout order. BiometricsOffTest sets the
 * facade through a system property for its class and expects no lock.
 */
package com.obnerex.community.biometrics

import android.Manifest.permission.USE_FINGERPRINT
import android.app.*
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.pm.PackageManager.FEATURE_FINGERPRINT
import android.hardware.biometrics.BiometricPrompt.*
import android.hardware.biometrics.IBiometricServiceReceiver
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.view.*
import android.widget.*
import com.obnerex.community.R
import com.obnerex.community.startCommunityScreen
import com.salesforce.androidsdk.accounts.UserAccount
import com.salesforce.androidsdk.app.SalesforceSDKManager
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers.getField
import java.time.Duration

/**
 * A getter, so each use fetches the main looper's shadow afresh instead of keeping one captured at
 * class load.
 */
private val looper get() = shadowOf(Looper.getMainLooper())
/**
 * This is the background time needed for the lock; lockShowsAfterTheBackgroundTimeOnly also tries
 * one second less.
 */
private val timeout = Duration.ofMillis(Biometrics.BACKGROUND_TIMEOUT_MS)
/**
 * These are the expected button labels in bar order. The exits always close the list, and retry
 * and fallbacks each put one option in front of them.
 */
private val exits = listOf("Log out", "Open in browser")
private val retry = listOf("Retry") + exits
private val fallbacks = listOf("Use passcode") + exits

/** Sends the screen to the background for [time] and back; the lock dialog, if any. */
private fun ActivityController<out Activity>.returnAfter(time: Duration = timeout): DialogFragment? {
    // Robolectric calls onServiceDisconnected on unbind (a device does not): give it a name.
    shadowOf(getApplication()).setComponentNameAndServiceForBindService(ComponentName("b", "t"), null)
    // Pauses and stops the screen, advances the looper clock by time, then restarts and resumes it
    // and drains posted work. This puts any lock shown on return into the fragment manager before
    // the lookup below. idleFor moves Robolectric's clock, so no real time passes.
    pause().stop().also { looper.idleFor(time) }.restart().resume().also { looper.idle() }
    // Returns null when no fragment has the tag, meaning no lock was shown. The cast to a nullable
    // type lets that null through.
    return get().fragmentManager.findFragmentByTag(Biometrics.DIALOG_TAG) as DialogFragment?
}

/**
 * Converts the CharSequence to a String so that it compares equal to String literals in
 * assertEquals.
 */
private fun DialogFragment.text(id: Int) = "${view.findViewById<TextView>(id).text}"
/**
 * Idles after the click so the dialog's response is complete before the next assertion.
 */
private fun DialogFragment.click(id: Int) = view.findViewById<Button>(id).performClick().also { looper.idle() }
/**
 * Sends only a key-down back event, and sends it straight to the dialog window.
 */
private fun DialogFragment.back() = dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
/**
 * Returns the labels of the bar's children whose visibility is 0 (View.VISIBLE), in child order.
 * Every child is cast to Button, so any other view type in the bar would throw ClassCastException.
 */
private fun DialogFragment.buttons(bar: Int = R.id.biometricButtonBar) = view.findViewById<ViewGroup>(bar).let { g ->
    (0 until g.childCount).map { g.getChildAt(it) as Button }.filter { it.visibility == 0 }.map { "${it.text}" }
}
/**
 * A dismissed dialog fragment is detached from its manager, so a null fragmentManager counts as
 * the lock having closed.
 */
private val DialogFragment.gone get() = fragmentManager == null
/**
 * Both helpers read the most recent AlertDialog. alertActivity unwraps the dialog's context so it
 * can be compared with the current activity after a rotation.
 */
private fun alertTitle() = "${shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title}"
private fun alertActivity() = (ShadowAlertDialog.getLatestAlertDialog().context as ContextWrapper).baseContext

/** The biometric service reports fingerprint error [code] to the prompt. */
private fun error(code: Int) = getField<IBiometricServiceReceiver>(ShadowBiometricPrompt.getCurrentPrompt(),
    "mBiometricServiceReceiver").onError(2, code, 0).also { looper.idle() }

/**
 * The screen is a lazy property, so each test starts it on first use. Setup done before that
 * point, such as signing in, is in place when the screen launches.
 */
@RunWith(RobolectricTestRunner::class)
class BiometricsTest {
    private val screen by lazy { startCommunityScreen() }
    /**
     * A getter, so it follows recreate() to the new activity instance.
     */
    private val activity get() = screen.get()

    @Test
    fun lockShowsAfterTheBackgroundTimeOnly() {
        // One second short of the timeout, no lock dialog is found.
        assertNull(screen.returnAfter(timeout.minusSeconds(1)))
        val lock = screen.returnAfter()
        // The is-check also rules out null, and the dialog window must actually be showing, not
        // merely added.
        assertTrue(lock is CommunityBiometricsAuthFragment && lock.dialog.isShowing)
        // A successful authentication from the shadowed prompt dismisses the lock once the looper
        // has run.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully().also { looper.idle() }
        assertTrue(lock!!.gone)
    }

    @Test
    fun biometricErrorsRevealTheirButtons() {
        val lock = screen.returnAfter()!!
        // Three timeout errors, each followed by Retry, leave only Retry visible. The fourth error
        // below adds the exits.
        repeat(3) { error(BIOMETRIC_ERROR_TIMEOUT); lock.click(R.id.biometricRetryButton) }
        assertEquals(listOf("Retry"), lock.buttons())
        error(BIOMETRIC_ERROR_TIMEOUT)
        // The status line must match the platform's own fingerprint error string for these
        // arguments.
        assertEquals(FingerprintManager.getErrorString(activity, 3, 0), lock.text(R.id.biometricStatus))
        assertEquals(retry, lock.buttons())
        // Each pause and resume comes before the next injected error, so that error goes to
        // whichever prompt is current after the resume.
        screen.pause().resume()
        error(BIOMETRIC_ERROR_NO_BIOMETRICS)
        // With no enrolled biometrics, passcode and settings come before the exits.
        assertEquals(listOf("Use passcode", "Open settings") + exits, lock.buttons())
        screen.pause().resume()
        error(BIOMETRIC_ERROR_USER_CANCELED)
        assertEquals(retry, lock.buttons())
    }

    /**
     * The shadow KeyguardManager starts out reporting an insecure device, so the first passcode
     * tap raises the "No screen lock" alert. Once the device is marked secure, the second tap
     * launches the credential screen.
     */
    @Test
    fun passcodeFallbackUnlocksOrAsksForAScreenLock() {
        val lock = screen.returnAfter()!!
        lock.click(R.id.biometricPasscodeButton)
        assertEquals("No screen lock", alertTitle())
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        lock.click(R.id.biometricPasscodeButton)
        val credential = shadowOf(activity).nextStartedActivityForResult
        // Pins the request code that the lock uses for the credential screen.
        assertEquals(70, credential.requestCode)
        // A cancelled result must leave the lock up. Only the OK result that follows closes it.
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            assertFalse(lock.gone)
            shadowOf(activity).receiveResult(credential.intent, result, null).also { looper.idle() }
        }
        assertTrue(lock.gone)
    }

    @Test
    fun lockSurvivesRotationAndItsAlertIsOnTheNewScreen() {
        val lock = screen.returnAfter()!!
        // Recreates the activity as a rotation would, then idles so the restored fragment
        // attaches.
        screen.recreate().also { looper.idle() }
        // The same fragment object must be found in the new activity's manager.
        assertSame(lock, activity.fragmentManager.findFragmentByTag(Biometrics.DIALOG_TAG))
        lock.click(R.id.biometricPasscodeButton)
        // The alert raised after rotation must be built on the new activity, not the destroyed
        // one.
        assertSame(activity, alertActivity())
    }

    /** Below API 28 only (no such SDK offline): shown as checkBiometricLock does. */
    @Test
    fun fingerprintDialogBranches() {
        // Shows the fingerprint fragment directly under the lock tag, then idles so its view
        // exists.
        val lock = CommunityFingerprintAuthFragment().also { it.show(activity.fragmentManager, Biometrics.DIALOG_TAG) }
        looper.idle()
        val panel = R.id.buttonPanel
        // The shadow has no fingerprint feature yet, so only the passcode option and the exits are
        // offered.
        assertEquals("This device has no fingerprint sensor.", lock.text(R.id.biometric_status))
        assertEquals(fallbacks, lock.buttons(panel))
        shadowOf(activity.packageManager).setSystemFeature(FEATURE_FINGERPRINT, true)
        val sensor = Shadow.extract<ShadowFingerprintManager>(activity.getSystemService(FingerprintManager::class.java))
        sensor.setIsHardwareDetected(true)
        // With the feature and hardware turned on, a pause and resume makes the fragment check
        // again, and it asks for the fingerprint permission with request code 60.
        screen.pause().resume()
        assertEquals(60, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(getApplication()).grantPermissions(USE_FINGERPRINT)
        // The grant is delivered by hand to the activity's callback. A grant result of 0 is
        // PERMISSION_GRANTED.
        activity.onRequestPermissionsResult(60, arrayOf(USE_FINGERPRINT), intArrayOf(0))
        // With hardware and permission present but no enrolled finger, Open settings leads the
        // fallbacks.
        assertEquals(listOf("Open settings") + fallbacks, lock.buttons(panel))
        sensor.setDefaultFingerprints(1)
        screen.pause().resume()
        // With one enrolled finger, a single failure animates the icon and leaves only Use
        // passcode.
        sensor.authenticationFails()
        assertNotNull(lock.view.findViewById<View>(R.id.biometric_icon).animation)
        assertEquals(listOf("Use passcode"), lock.buttons(panel))
        repeat(4) { sensor.authenticationFails() }
        // Four more failures, five in all, bring the "Too many attempts" alert and the full
        // fallbacks.
        assertEquals("Too many attempts" to fallbacks, alertTitle() to lock.buttons(panel))
        // A pause ends the scan; the rotated screen's passcode option asks for a lock on that screen.
        screen.pause()
        // With the scan ended, the shadow throws when a failure is reported and no authentication
        // is in progress.
        assertThrows(IllegalStateException::class.java) { sensor.authenticationFails() }
        screen.resume().recreate().also { looper.idle() }
        // The rotated screen is not secure, so the old fragment's passcode button raises "No
        // screen lock", and it must do so on the new activity.
        lock.click(R.id.use_passcode_button)
        assertEquals("No screen lock" to activity, alertTitle() to alertActivity())
    }

    @Test
    fun backThenLogoutAndBrowserDismiss() {
        val accounts = SalesforceSDKManager.getInstance().userAccountManager
        // The browser exit later uses this account's instance URL.
        accounts.signIn(UserAccount("u", "o", "user", "https://community.example.com", null))
        // Back reveals only the exits. Logout then closes the lock and clears the current user.
        screen.returnAfter()!!.apply { back(); assertEquals(exits, buttons()); click(R.id.biometricLogoutButton); assertTrue(gone) }
        assertNull(accounts.currentUser)
        screen.returnAfter()!!.apply { back(); click(R.id.biometricBrowserButton); assertTrue(gone) }
        val browser = shadowOf(getApplication()).nextStartedActivity
        // The expected URL is the instance URL given to UserAccount with the /s/ path appended.
        assertEquals("https://community.example.com/s/", "${browser.data}")
    }
}

@RunWith(RobolectricTestRunner::class)
class BiometricsOffTest {
    companion object {
        /**
         * Sets the facade property before any test in this class starts a screen, and clears it
         * afterwards so that other classes read the default.
         */
        @JvmStatic @BeforeClass fun playground() { System.setProperty("community.facade", "facade-playground.json") }
        @JvmStatic @AfterClass fun publisher() { System.clearProperty("community.facade") }
    }

    @Test
    fun noLockWhenOff() = assertNull(startCommunityScreen().returnAfter(timeout.multipliedBy(2)))
}
