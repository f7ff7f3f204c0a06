package com.obnerex.community.biometrics

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.obnerex.community.R
import com.obnerex.community.dagger.CommunityLibraryInjector
import com.obnerex.community.interfaces.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class CommunityBiometricsAuthFragment : DialogFragment(), CoroutineScope by MainScope() {

    var logger: Logger? = null

    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var screenlockAlert: AlertDialog
    // An error ends a prompt, so the errors are counted across retries.
    private var attempts: Int = 0

    private fun getCanShowOrHide(manager: FragmentManager) = manager.run {
        !isDestroyed && !isStateSaved
    }

    /**
     * Showing is skipped, with no error, when the manager is null, destroyed or has already saved
     * its state.
     */
    override fun show(manager: FragmentManager?, tag: String?) {
        if (manager != null && getCanShowOrHide(manager)) {
            try {
                super.show(manager, tag)
            } catch (e: IllegalStateException) {
                // the dialog is not shown when the fragment manager rejects the transaction
            }
        }
    }

    /**
     * If the manager is gone or has saved its state, a normal dismiss would throw. This falls back
     * to dismissAllowingStateLoss so the dialog still closes.
     */
    override fun dismiss() {
        val manager = fragmentManager
        if (manager != null && getCanShowOrHide(manager)) {
            try {
                super.dismiss()
            } catch (e: IllegalStateException) {
                // the dismiss is skipped when the fragment manager rejects the transaction
            }
        } else {
            super.dismissAllowingStateLoss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger = CommunityLibraryInjector.component.logger
        // Not cancelable, so back and outside taps cannot close the dialog. Only a successful
        // authentication or logout dismisses it.
        isCancelable = false
        // Keeps the prompt built here across configuration changes, instead of rebuilding it in a
        // new fragment. The alert is built in onAttach, for each new activity.
        retainInstance = true
        setStyle(
            STYLE_NORMAL,
            android.R.style.Theme_Material_Light_Dialog_Presentation
        )

        //create the biometric prompt with the passcode fallback as the negative action button
        biometricPrompt = BiometricPrompt.Builder(context)
            .setDescription(context.getString(R.string.confirm_biometrics))
            .setTitle(context.getString(R.string.confirm_biometrics_title))
            .setNegativeButton(
                context.getString(R.string.use_passcode),
                context.mainExecutor,
                DialogInterface.OnClickListener { _, _ ->
                    authenticationFallback()
                })
            .build()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        //create the no screen lock alert...shown when the device credential screen can't be opened
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog)
        builder.setTitle(builder.context.getString(R.string.no_screen_lock))
        builder.setMessage(builder.context.getString(R.string.create_screen_lock))
        builder.setPositiveButton(
            builder.context.getString(R.string.open_settings),
            DialogInterface.OnClickListener {
                    // Opens the security settings from the activity so the user can set a screen
                    // lock, which the passcode fallback needs.
                    _, _ -> ContextCompat.startActivity(activity, Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS), null) })
        screenlockAlert  = builder.create()
    }

    @Suppress("DEPRECATION")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        //pressing back reveals the logout and browser buttons
        dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
            override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Checking ACTION_DOWN reacts once per back press rather than also on
                    // ACTION_UP.
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        view.findViewById<Button>(R.id.biometricLogoutButton)?.visibility =
                            View.VISIBLE
                        view.findViewById<Button>(R.id.biometricBrowserButton)?.visibility =
                            View.VISIBLE
                    }
                }
                // Returning false leaves the key to default handling, which cannot dismiss because
                // the dialog is not cancelable.
                return false
            }
        })

        return dialog
    }

    override fun onDestroyView() {
        // A rotation destroys the retained dialog's view; the old dialog's dismiss message, which
        // comes later, would otherwise remove this fragment and with it the lock.
        dialog?.setDismissMessage(null)
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val confirmView = inflater?.inflate(R.layout.biometric_dialog, container, false)
        confirmView?.findViewById<Button>(R.id.biometricRetryButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                showBiometricDialog()
            }
        })

        confirmView?.findViewById<Button>(R.id.biometricPasscodeButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                authenticationFallback()
            }
        })

        confirmView?.findViewById<Button>(R.id.biometricSettingsButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS))
            }
        })

        confirmView?.findViewById<Button>(R.id.biometricLogoutButton)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                CommunityLibraryInjector.component.sdkManager.logout(activity)
                // Logout is requested first, and the dialog closes only if the fragment is still
                // attached.
                if (fragmentManager != null) {
                    dismiss()
                }
            }
        })

        confirmView?.findViewById<Button>(R.id.biometricBrowserButton)?.setOnClickListener(
            BrowserButtonClickListener(
                this
            )
        )

        return confirmView
    }

    override fun onResume() {
        super.onResume()
        resetUIState()
        // This blocks the main thread for 400 ms between resetting the buttons and raising the
        // system prompt.
        Thread.sleep(400)
        showBiometricDialog()
    }

    /**
     * The credential screen's result goes to the activity's onActivityResult under request code
     * [Biometrics.DEVICE_CREDENTIAL_REQUEST], not to this fragment. With no secure lock screen the
     * intent is null, so starting it throws and the screen-lock alert is shown instead. The
     * isShowing check keeps repeated taps from stacking the alert.
     */
    private fun authenticationFallback() {
        val km = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val intent = km.createConfirmDeviceCredentialIntent(null, null)
        try {
            activity.startActivityForResult(intent, Biometrics.DEVICE_CREDENTIAL_REQUEST)
        } catch (e: Exception) {
            if (!screenlockAlert.isShowing) {
                screenlockAlert.show()
            }
        }
    }

    /**
     * Every action button is hidden on each resume, so buttons revealed by an earlier error do not
     * persist into a fresh prompt.
     */
    private fun resetUIState() {
        view.findViewById<LinearLayout>(R.id.biometricButtonBar)?.orientation = LinearLayout.HORIZONTAL
        view.findViewById<Button>(R.id.biometricRetryButton)?.visibility = View.GONE
        view.findViewById<Button>(R.id.biometricPasscodeButton)?.visibility = View.GONE
        view.findViewById<Button>(R.id.biometricSettingsButton)?.visibility = View.GONE
        view.findViewById<Button>(R.id.biometricLogoutButton)?.visibility = View.GONE
        view.findViewById<Button>(R.id.biometricBrowserButton)?.visibility = View.GONE
        // The status is set to a single space instead of being cleared to nothing.
        view.findViewById<TextView>(R.id.biometricStatus)?.text = " "
    }

    private fun showBiometricDialog() {
        val cancellationSignal = CancellationSignal()
        biometricPrompt.authenticate(cancellationSignal, context.mainExecutor,
        object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                attempts = 0
                // Dismissal is only attempted while attached. A null manager would otherwise reach
                // dismissAllowingStateLoss.
                if (fragmentManager != null) {
                    dismiss()
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)

                view.findViewById<TextView>(R.id.biometricStatus)?.text = errString
                view.findViewById<Button>(R.id.biometricRetryButton)?.visibility = View.VISIBLE
                when (errorCode) {
                    // With no enrolled biometrics a retry cannot succeed, so it is hidden and
                    // every other way out is offered. The bar turns vertical to hold the four
                    // buttons.
                    BiometricPrompt.BIOMETRIC_ERROR_NO_BIOMETRICS -> {
                        view.findViewById<LinearLayout>(R.id.biometricButtonBar)?.orientation = LinearLayout.VERTICAL
                        view.findViewById<Button>(R.id.biometricRetryButton)?.visibility = View.GONE
                        view.findViewById<Button>(R.id.biometricSettingsButton)?.visibility = View.VISIBLE
                        view.findViewById<Button>(R.id.biometricPasscodeButton)?.visibility = View.VISIBLE
                        view.findViewById<Button>(R.id.biometricBrowserButton)?.visibility = View.VISIBLE
                        view.findViewById<Button>(R.id.biometricLogoutButton)?.visibility = View.VISIBLE
                    }
                    // On cancel or lockout, retry stays visible and the logout and browser exits
                    // are added.
                    BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED,
                    BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT -> {
                        view.findViewById<Button>(R.id.biometricLogoutButton)?.visibility = View.VISIBLE
                        view.findViewById<Button>(R.id.biometricBrowserButton)?.visibility = View.VISIBLE
                    }
                }

                // The counter is bumped before the comparison, so the fourth error reveals the exit
                // buttons even for error codes not matched above.
                if (++attempts >= 4) {
                    //show the sign out and browser button after four errors
                    view.findViewById<Button>(R.id.biometricLogoutButton)?.visibility = View.VISIBLE
                    view.findViewById<Button>(R.id.biometricBrowserButton)?.visibility = View.VISIBLE
                }
            }
        })
    }
}
