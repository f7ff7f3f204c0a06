package com.obnerex.community.downloads

import android.content.DialogInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * "Log in" on the guest's download prompt: leads to the sign-in.
 */
class PromptForLoginPositiveListener(
    val manager: CommunityNativeDownloadManager,
    val scope: CoroutineScope
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Dismissed first, so the dialog does not stay open while logIn awaits the logout.
        dialog?.dismiss()
        scope.launch { manager.logIn() }
    }
}

/**
 * "Cancel" on the guest's download prompt: closes it and downloads nothing.
 */
class PromptForLoginNegativeListener(
    val manager: CommunityNativeDownloadManager,
    val scope: CoroutineScope
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // cancel(), unlike dismiss(), also fires the dialog's cancel listener.
        dialog?.cancel()
    }
}
