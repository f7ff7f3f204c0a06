/*
 * Builds and immediately shows a non-cancellable AlertDialog with a title and optional body,
 * styled with a fixed theme. The dialog type chooses between a standby form, with a progress bar
 * and a dismiss button, and a plain alert with an OK button; in both forms the button click is
 * passed straight to the caller's listener.
 */
package com.obnerex.community.contacts

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import com.shell.sitibv.myjiffylube.R

/**
 * Helper class containing functionality to create a dialog based on activity contexts
 */
class ContactAlertDialogHelper(private val context: Context) {

    enum class DialogType {
        ActivityAlert,
        StandbyAlert
    }

    internal fun createActivityAlertDialog(title: String,
                                           body: String?,
                                           dialogType: DialogType,
                                           listener: (dialog: DialogInterface?, which: Int) -> Unit): AlertDialog {
        // setCancelable(false) keeps back presses and outside taps from closing the dialog, so
        // only its button or the caller can close it.
        val builder = AlertDialog.Builder(context, R.style.AlertDialogCustom).setTitle(title).setMessage(body).setCancelable(false)
        when(dialogType) {
            DialogType.StandbyAlert ->  {
                builder.setView(R.layout.progress_bar)
                builder.setNegativeButton(context.getString(com.obnerex.community.R.string.sandbox_dismiss)) { dialog, which ->
                    listener(dialog, which)
                }
            }
            else ->  builder.setPositiveButton(context.getString(com.obnerex.community.R.string.contacts_ok)) { dialog, which ->
                listener(dialog, which)
            }
        }

        val dialog: AlertDialog = builder.create()
        dialog.show()
        return dialog
    }
}
