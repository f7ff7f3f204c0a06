/*
 * Runs a contact import for a logged-in user from the webview activity and hands the outcome back
 * to a suspending caller. importContacts creates a CompletableDeferred, then either requests
 * READ_CONTACTS or opens the system contact picker, and waits. The activity must forward its
 * onRequestPermissionsResult and onActivityResult calls here so that deferred gets completed. A
 * picked contact goes to ContactsFetcherManager on the given scope while a standby dialog shows.
 * The result then either completes the deferred or fails it with the NotImported reason's
 * exception, and a result dialog follows for success and for each reason that maps to a message.
 */
package com.obnerex.community.contacts

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.ContactsContract
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.obnerex.community.R
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.sdk.User
import com.obnerex.community.sdk.UserManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ContactsFetcher(private val activity: CommunitiesWebviewActivity, userManager: UserManager, private val scope: CoroutineScope) {

    companion object {
        private const val CONTACT_PICKER_REQUEST_CODE = 2000
        /**
         * This has the same value as the picker code; permission results and activity results are
         * told apart by which callback delivers them, not by the code.
         */
        const val CONTACT_PERMISSION_REQUEST_CODE = 2000

        fun isContactFetcherActivityCode(code: Int): Boolean {
            return code == CONTACT_PICKER_REQUEST_CODE
        }

        fun isContactFetcherPermissionCode(code: Int): Boolean {
            return code == CONTACT_PERMISSION_REQUEST_CODE
        }
    }

    private val contactsFetcherManager: ContactsFetcherManager
    private val contactAlertDialogHelper = ContactAlertDialogHelper(activity)
    /**
     * Replaced on each import; onRequestPermissionsResult, onActivityResult and
     * onContactPickerResult all complete whichever instance is current.
     */
    private lateinit var deferredResult: CompletableDeferred<ContactPickedResult.Imported>

    init {
        // Construction fails with IllegalStateException for a Guest user, so callers must create
        // this only after login.
        contactsFetcherManager = when (val user = userManager.user) {
            is User.LoggedIn -> {
                ContactsFetcherManager(activity, user)
            }
            is User.Guest -> {
                throw IllegalStateException("A logged-in user is required.")
            }
        }
    }

    suspend fun importContacts(): ContactPickedResult.Imported {
        // A new import cancels any earlier deferred that is still pending, so the earlier awaiting
        // caller gets a CancellationException instead of hanging.
        if (this::deferredResult.isInitialized) {
            deferredResult.cancel(CancellationException("New contact import started"))
        }
        deferredResult = CompletableDeferred()

        val permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_CONTACTS), CONTACT_PERMISSION_REQUEST_CODE)
        } else {
            val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
            activity.startActivityForResult(intent, CONTACT_PICKER_REQUEST_CODE)
        }

        // Suspends until one of the activity callbacks completes the deferred; a NotImported
        // outcome is rethrown here as the exception it was completed with.
        return deferredResult.await()
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String?>, grantResults: IntArray): Boolean {
        return when (requestCode) {
            CONTACT_PERMISSION_REQUEST_CODE -> {
                // An empty grantResults is treated as a denial: a toast shows and the import fails
                // with UserDeniedDevicePermission.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val intent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                    activity.startActivityForResult(intent, CONTACT_PICKER_REQUEST_CODE)
                } else {
                    Toast.makeText(activity, activity.getString(R.string.permissionNotGranted), Toast.LENGTH_SHORT).show()
                    deferredResult.completeExceptionally(ContactPickedResult.NotImported.UserDeniedDevicePermission.toException())
                }
                true
            }
            else -> false
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when (requestCode) {
            CONTACT_PICKER_REQUEST_CODE -> {
                when (resultCode) {
                    RESULT_CANCELED -> {
                        deferredResult.completeExceptionally(ContactPickedResult.NotImported.UserCancelled.toException())
                    }
                    RESULT_OK -> {
                        // The manager call suspends, so it runs on the supplied scope rather than
                        // inside this callback.
                        scope.launch {
                            onContactPickerResult(data)
                        }
                    }
                }
                true
            }
            else -> false
        }
    }

    private suspend fun onContactPickerResult(data: Intent?) {
        // The standby dialog stays up only while the manager processes the picked Intent, and it
        // is cancelled before any result dialog appears.
        val standByDialog: AlertDialog = generateDialog(R.string.importingContacts, R.string.courtesy, ContactAlertDialogHelper.DialogType.StandbyAlert)
        val contactPickedResult = contactsFetcherManager.onContactPicked(data)
        standByDialog.cancel()

        if (contactPickedResult is ContactPickedResult.Imported) {
            // Completed before the success dialog is shown; that dialog does not block, and the
            // user closes it with OK.
            deferredResult.complete(contactPickedResult)
            generateDialog(R.string.contacts_success, R.string.contactImportOk)
        } else if (contactPickedResult is ContactPickedResult.NotImported) {
            deferredResult.completeExceptionally(contactPickedResult.toException())

            // Each NotImported reason picks the error dialog text; InvalidContactSelection and
            // DuplicateContact share the duplicates message.
            when (contactPickedResult) {
                ContactPickedResult.NotImported.InvalidContactSelection -> {
                    generateDialog(R.string.contactImportError, R.string.duplicatesDetected)
                }
                ContactPickedResult.NotImported.IsOffline -> {
                    generateDialog(R.string.contactImportError, R.string.contacts_offline)
                }
                ContactPickedResult.NotImported.NoLastName -> {
                    generateDialog(R.string.contactImportError, R.string.lastNameRequired)
                }
                is ContactPickedResult.NotImported.DuplicateContact -> {
                    generateDialog(R.string.contactImportError, R.string.duplicatesDetected)
                }
                is ContactPickedResult.NotImported.NetworkError -> {
                    generateDialog(R.string.contacts_error, R.string.contactImportError)
                }
                // The picker never gives these.
                ContactPickedResult.NotImported.UserDeniedDevicePermission, ContactPickedResult.NotImported.UserCancelled -> Unit
            }
        }
    }

    /**
     * Basic dialog generator.
     */
    private fun generateDialog(titleResource: Int, bodyResource: Int, dialogType: ContactAlertDialogHelper.DialogType = ContactAlertDialogHelper.DialogType.ActivityAlert): AlertDialog {
        // The listener only dismisses the dialog, so every dialog made here simply closes when its
        // button is pressed.
        return contactAlertDialogHelper.createActivityAlertDialog(activity.getString(titleResource), activity.getString(bodyResource), dialogType) { dialog, _ ->
            dialog?.dismiss()
        }
    }
}
