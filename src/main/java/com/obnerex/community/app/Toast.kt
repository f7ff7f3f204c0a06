package com.obnerex.community.app

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.obnerex.community.dagger.CommunityLibraryInjector

/**
 * Shows a toast from any thread: at once on the main thread, posted to it otherwise.
 */
fun toast(text: String, duration: Int) {
    // Uses the application context, so no activity is held.
    val show = { Toast.makeText(CommunityLibraryInjector.component.application, text, duration).show() }
    // Off the main thread, the toast shows only after this call returns.
    if (Looper.myLooper() == Looper.getMainLooper()) show() else Handler(Looper.getMainLooper()).post { show() }
}
