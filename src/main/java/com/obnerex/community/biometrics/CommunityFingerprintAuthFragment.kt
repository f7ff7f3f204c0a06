package com.obnerex.community.biometrics

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal

import com.obnerex.community.R
import com.obnerex.community.dagger.CommunityLibraryInjector
import com.obnerex.community.interfaces.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class CommunityFingerprintAuthFragment: DialogFragment(), CoroutineScope by MainScope() {
    var logger: Logger? = null
    private var statusText: TextView? = null

    private var openSettingsBtn: Button? = null

    private lateinit var errorAnimation: Animation
    private lateinit var screenlockAlert: AlertDialog
    private var cancellationSignal: CancellationSignal? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger = CommunityLibraryInjector.component.logger
        // The dialog cannot be dismissed by a touch outside it or by Back. It closes only after a
        // successful scan, a logout, or the browser option.
        isCancelable = false
        // The instance is retained across configuration changes, so errorAnimation built here
        // survives a rotation; screenlockAlert is built in onAttach for each new activity.
        retainInstance = true
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog_Presentation)

        // Load in shake animation
        errorAnimation = AnimationUtils.loadAnimation(activity, R.anim.shake)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog)

        builder.setTitle(builder.context.getString(R.string.no_screen_lock))
        builder.setMessage(builder.context.getString(R.string.create_screen_lock))

        with(builder) {
            setPositiveButton(builder.context.getString(R.string.open_settings)) { _, _ ->
                ContextCompat.startActivity(activity, Intent(Settings.ACTION_SECURITY_SETTINGS), null)
            }
        }

        screenlockAlert = builder.create()
    }

    override fun onPause() {
        super.onPause()
        // A paused dialog stops its scan; onResume starts a new one.
        cancellationSignal?.cancel()
    }

    override fun onResume() {
        super.onResume()

        // Every resume starts from the collapsed state: hint text, horizontal panel, all option
        // buttons hidden. The checks below then reveal whatever applies.
        resetUIState()

        // On devices below M, the fingerprint APIs are never called. The status text shows the
        // fingerprint-unavailable message and every fallback button is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // isFingerprintEnabled also updates the UI for each failure case, so a false result
            // needs no further handling here.
            if (isFingerprintEnabled(activity)) {

                // If device has fingerprint hardware, enabled and user has granted permission to use it
                // then get an instance of FingerprintManager. This instance is used to call authenticate,
                // which triggers the fingerprint sensor and requests authentication. This callback detects
                // if the fingerprint sensor was successfully recognized.
                val fm = FingerprintManagerCompat.from(context)
                // A new CancellationSignal is created on every resume and kept until onPause
                // cancels the scan; the callback's attempt count also starts again at zero each
                // time.
                cancellationSignal = CancellationSignal()
                fm.authenticate(null, 0, cancellationSignal, object : FingerprintManagerCompat.AuthenticationCallback() {
                    var attempts = 0

                    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
                        super.onAuthenticationHelp(helpMsgId, helpString)
                        statusText?.text = helpString.toString()
                        statusText?.setTextColor(Color.RED)
                    }

                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                        statusText?.text = resources.getString(R.string.fingerprint_failed)
                        statusText?.setTextColor(Color.RED)
                        val imageView = view.findViewById<ImageView>(R.id.biometric_icon)
                        imageView.startAnimation(errorAnimation)
                        attempts++

                        //If single failed attempt, show authentication with device passcode option
                        if (attempts >= 1) {
                            val passcodeBtn = view.findViewById<Button>(R.id.use_passcode_button)
                            passcodeBtn?.visibility = Button.VISIBLE
                        }

                        //If max failed attempts exceeded, reset the count and alert the user
                        if (attempts == 5) {
                            attempts = 0
                            val builder = AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog)

                            builder.setTitle(builder.context.getString(R.string.max_attempts_exceeded))
                            builder.setMessage(builder.context.getString(R.string.try_again_later))

                            with(builder) {
                                setPositiveButton(builder.context.getString(R.string.biometric_ok)) { dialog, _ ->
                                    dialog.dismiss()
                                }
                            }

                            builder.show()

                            //Open up additional options after max attempts exceeded
                            val logoutButton = view.findViewById<Button>(R.id.biometric_logout_button)
                            logoutButton?.visibility = Button.VISIBLE

                            val browserButton = view.findViewById<Button>(R.id.biometric_browser_button)
                            browserButton?.visibility = Button.VISIBLE
                        }
                    }

                    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)

                        //Authentication was a success. Reset max failures count
                        attempts = 0
                        statusText?.setText(R.string.fingerprint_success)
                        statusText?.setTextColor(Color.GREEN)

                        //If fragment manager available, close the dialog
                        fragmentManager?.let { dismiss() }
                    }

                }, null)
            }
        } else {
            // Code to handle fingerprint and update UI elements to alert user
            // device doesn't support.
            statusText?.text = activity.getString(R.string.fingerprint_unavailable)

            val panel = view.findViewById<LinearLayout>(R.id.buttonPanel)
            panel?.orientation = LinearLayout.VERTICAL

            view.findViewById<Button>(R.id.biometric_browser_button)?.visibility = Button.VISIBLE
            view.findViewById<Button>(R.id.biometric_logout_button)?.visibility = Button.VISIBLE
            view.findViewById<Button>(R.id.use_passcode_button)?.visibility = Button.VISIBLE
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)

        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    //Open up pass code option if back-button is pressed
                    view.findViewById<Button>(R.id.use_passcode_button)?.visibility = Button.VISIBLE

                    //Open up additional options after user abandons authentication
                    view.findViewById<Button>(R.id.biometric_logout_button)?.visibility = Button.VISIBLE
                    view.findViewById<Button>(R.id.biometric_browser_button)?.visibility = Button.VISIBLE
                }
            }
            // Returning false leaves the key to default handling, which has no effect because
            // isCancelable is false.
            false
        }

        return dialog
    }

    override fun onDestroyView() {
        // A rotation destroys the retained dialog's view; the old dialog's dismiss message, which
        // comes later, would otherwise remove this fragment and with it the lock.
        dialog?.setDismissMessage(null)
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fingerprint_dialog, container, false)

        openSettingsBtn = view.findViewById(R.id.open_settings_button)
        openSettingsBtn?.setOnClickListener {
            try {
                ContextCompat.startActivity(activity, Intent(Settings.ACTION_SECURITY_SETTINGS), null)
            } catch (e: Exception) {
                logger?.e("Failed to open Device Settings", e)
            }
        }

        //Allow user to confirm with device-specific lock: pattern, pin, or password
        view.findViewById<Button>(R.id.use_passcode_button).setOnClickListener {
            authenticationFallback()
        }

        //Perform sdk logout, and dismiss fingerprint screen
        view.findViewById<Button>(R.id.biometric_logout_button).setOnClickListener {
            // Logout receives the hosting activity before the dialog is dismissed.
            CommunityLibraryInjector.component.sdkManager.logout(activity)
            fragmentManager?.let { dismiss() }
        }

        //Open external browser and dismiss fingerprint screen
        view.findViewById<Button>(R.id.biometric_browser_button).setOnClickListener {
            // The browser is opened with the application context, so it does not depend on this
            // fragment's activity staying alive after dismiss().
            activity?.applicationContext?.let {
                CommunityLibraryInjector.component.sdkManager.showSessionlessWebBrowser(it, null)
            }
            fragmentManager?.let { dismiss() }
        }

        //Change status text to alert when failures occur
        statusText = view.findViewById(R.id.biometric_status)

        return view
    }

    //Make sure no passcode or action buttons are showing
    private fun resetUIState() {
        statusText?.setText(R.string.touch_sensor)
        statusText?.setTextColor(resources.getColor(R.color.sf__hint_color))

        //Close any options views that may be open in preparation for authentication
        val panel = view.findViewById<LinearLayout>(R.id.buttonPanel)
        panel?.orientation = LinearLayout.HORIZONTAL

        openSettingsBtn?.visibility = View.GONE

        view.findViewById<Button>(R.id.biometric_browser_button)?.visibility = View.GONE
        view.findViewById<Button>(R.id.biometric_logout_button)?.visibility = View.GONE
        view.findViewById<Button>(R.id.use_passcode_button)?.visibility = View.GONE
    }

    // Show user device acceptable authentication methods
    private fun authenticationFallback() {
        val mgr = activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        val intent = mgr.createConfirmDeviceCredentialIntent(null, null)

        try {
            // Request code for the device credential confirmation
            activity.startActivityForResult(intent, Biometrics.DEVICE_CREDENTIAL_REQUEST)
        } catch (e: Exception) {
            // Device credential screen unavailable: prompt user to create a screen lock
            if (!screenlockAlert.isShowing) {
                screenlockAlert.show()
            }
        }
    }

    private fun isFingerprintEnabled(activity: Activity): Boolean {
        // Initializing Fingerprint Manager
        val fingerprintManager: FingerprintManagerCompat = FingerprintManagerCompat.from(activity)

        //Check hardware availability
        if (!fingerprintManager.isHardwareDetected) {
            logger?.w("Device lacks fingerprint hardware")
            statusText?.text = context.getString(R.string.no_fingerprint_hardware)
            statusText?.setTextColor(Color.RED)
            //Open up additional options after authentication failure
            view.findViewById<Button>(R.id.biometric_logout_button)?.visibility = Button.VISIBLE
            view.findViewById<Button>(R.id.biometric_browser_button)?.visibility = Button.VISIBLE
            view.findViewById<Button>(R.id.use_passcode_button)?.visibility = Button.VISIBLE
            return false
        }

        // If fingerprint permission has not been granted, request it and return false
        if (PermissionChecker.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PermissionChecker.PERMISSION_GRANTED) {
            // While the request is pending, false is returned and no scan starts; a later resume
            // runs the checks again.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.USE_FINGERPRINT), Biometrics.FINGERPRINT_PERMISSION_REQUEST)
            return false
        }

        // Check whether at least one fingerprint is enrolled
        if (!fingerprintManager.hasEnrolledFingerprints()) {
            statusText?.text = context.getString(R.string.no_fingerprints_enrolled)
            statusText?.setTextColor(Color.RED)
            //Let user open settings to enroll a fingerprint
            openSettingsBtn?.visibility = View.VISIBLE
            //Open up additional options after enrollment failure
            view.findViewById<Button>(R.id.biometric_logout_button)?.visibility = Button.VISIBLE
            view.findViewById<Button>(R.id.biometric_browser_button)?.visibility = Button.VISIBLE
            view.findViewById<Button>(R.id.use_passcode_button)?.visibility = Button.VISIBLE
            val panel = view.findViewById<LinearLayout>(R.id.buttonPanel)
            // A vertical panel makes room for the extra settings button next to the three fallback
            // buttons. resetUIState sets it back to horizontal.
            panel?.orientation = LinearLayout.VERTICAL
            return false
        }

        return true
    }
}
