package com.obnerex.community.errorcheck

import com.google.android.material.snackbar.BaseTransientBottomBar

/**
 * Leaves the content still: only the bar itself slides in and out. It implements the nested
 * (deprecated) interface because that is the one UxCheckSnackbar's constructor names from inside
 * BaseTransientBottomBar; it extends the top-level ContentViewCallback.
 */
@Suppress("DEPRECATION")
object NoExtraAnimationContentViewCallback : BaseTransientBottomBar.ContentViewCallback {
    /**
     * Empty, so the content inside the bar is not animated on its own; the bar's slide is
     * unaffected.
     */
    override fun animateContentIn(delay: Int, duration: Int) {
        // Do nothing
    }

    override fun animateContentOut(delay: Int, duration: Int) {
        // Do nothing
    }
}
