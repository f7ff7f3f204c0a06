package com.obnerex.community.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.view.View
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Shows the view and brings its alpha to 1. A hidden view starts from 0; a shown one still runs
 * the animation, so that it cancels a fade out in progress.
 */
suspend fun View.fadeIn(duration: Long) {
    // Only a hidden view is reset to 0; a shown one fades up from its current alpha.
    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
    }
    animateAlpha(1f, duration)
}

/**
 * Brings the alpha to 0, then hides the view (GONE). A fade cut short by a newer one on the same
 * view leaves the visibility to that one.
 */
suspend fun View.fadeOut(duration: Long) {
    // A view that is already hidden is left alone and returns at once.
    if (visibility != View.VISIBLE) return
    // A fade cancelled by a newer animation leaves visibility to that animation.
    if (animateAlpha(0f, duration)) {
        visibility = View.GONE
    }
}

/**
 * Resumes on the view's next click. The listener is cleared on the click and on cancellation.
 */
suspend fun View.awaitClick() = suspendCancellableCoroutine<Unit> { continuation ->
    setOnClickListener {
        // Cleared before resuming, so one click resumes only once.
        setOnClickListener(null)
        // Guards a click that lands after cancellation.
        if (continuation.isActive) continuation.resume(Unit)
    }
    continuation.invokeOnCancellation { setOnClickListener(null) }
}

/**
 * True when the animation ran to its end, false when another alpha animation on the view
 * cancelled it (autoCancel). Cancelling the coroutine cancels the animation.
 */
private suspend fun View.animateAlpha(to: Float, duration: Long) =
    suspendCancellableCoroutine<Boolean> { continuation ->
        val animator = ObjectAnimator.ofFloat(this, View.ALPHA, to).setDuration(duration)
        // Starting another ObjectAnimator on the same view and property cancels this one.
        animator.setAutoCancel(true)
        animator.addListener(object : AnimatorListenerAdapter() {
            // One flag per animation, so a newer fade's cancel does not touch it.
            private var cancelled = false

            override fun onAnimationCancel(animation: Animator) {
                cancelled = true
            }

            // Called after a cancel too, so the caller resumes either way.
            override fun onAnimationEnd(animation: Animator) {
                if (continuation.isActive) continuation.resume(!cancelled)
            }
        })
        // The cancel still runs the end callback, but the continuation is no longer active, so
        // nothing resumes.
        continuation.invokeOnCancellation { animator.cancel() }
        // Started after the listener is added, so an immediate end is still caught.
        animator.start()
    }
