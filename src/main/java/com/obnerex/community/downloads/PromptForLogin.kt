/*
 * Records the NativeDownloadsPromptedLogin marker, then shows a cancelable dialog asking the user
 * to log in before downloading. The cancel and proceed buttons each get a listener holding this
 * download manager and the caller's coroutine scope, so their handling can run in that scope.
 */
package com.obnerex.community.downloads

import android.app.AlertDialog
import com.obnerex.community.R
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.mark
import kotlinx.coroutines.CoroutineScope

internal suspend fun CommunityNativeDownloadManager.promptForLogin(scope: CoroutineScope) =
    mark(GlobalMarker.NativeDownloadsPromptedLogin).run {
        AlertDialog.Builder(activity, com.shell.sitibv.myjiffylube.R.style.AlertDialogCustom)
            .setMessage(R.string.download_log_in_message)
            .setCancelable(true)
            .setNegativeButton(android.R.string.cancel, PromptForLoginNegativeListener(this@promptForLogin, scope))
            .setPositiveButton(R.string.download_log_in_proceed, PromptForLoginPositiveListener(this@promptForLogin, scope))
            .show()
    }
