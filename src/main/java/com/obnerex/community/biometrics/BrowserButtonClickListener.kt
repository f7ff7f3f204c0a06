@file:Suppress("DEPRECATION") // the lock dialogs are platform DialogFragments

package com.obnerex.community.biometrics

import android.app.DialogFragment
import android.view.View

import com.obnerex.community.dagger.CommunityLibraryInjector

/**
 * Opens the community in the browser without a session, then dismisses the lock dialog. The
 * browser gets the application context, so it does not depend on the dialog's activity.
 */
class BrowserButtonClickListener(private val fragment: DialogFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A detached fragment has no activity, so the browser is skipped, but the dismiss check
        // below still runs.
        fragment.activity?.applicationContext?.let {
            CommunityLibraryInjector.component.sdkManager.showSessionlessWebBrowser(it, null)
        }
        // dismiss() works through the fragment manager, which a fragment no longer added does not
        // have, so dismiss is skipped then.
        if (fragment.fragmentManager != null) {
            fragment.dismiss()
        }
    }
}
