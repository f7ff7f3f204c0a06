/*
 * A Material transient bottom bar built from an inflated layout that holds a message text, an
 * action button and a progress bar. The factory inflates the layout, finds the three views and
 * builds the bar with a content callback whose in and out animations do nothing. Callers chain
 * setText and setButtonText, then show the bar and later move it from a loading state to an action
 * state. transitionToActionState chains the text slide, the progress fade-out and the button
 * fade-in. When the bar is not shown, the same methods set text and visibility at once, without
 * animation.
 */
package com.obnerex.community.splash

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.shell.sitibv.myjiffylube.R

class AnchoredSnackbar(
    parent: ViewGroup,
    content: View,
    contentViewCallback: com.google.android.material.snackbar.ContentViewCallback,
    private val textView: TextView,
    val actionBtn: Button,
    private val progressBar: ProgressBar
) : BaseTransientBottomBar<AnchoredSnackbar>(parent, content, contentViewCallback) {

    /**
     * A factory to make a SnackBar
     */
    companion object Factory {
        //could probably make this into a fluent builder if other attributes became necessary
        fun make(parent: ViewGroup, duration: Int): AnchoredSnackbar {
            // attachToRoot is false, so the view is only inflated here and the base bar adds it to
            // the parent itself.
            val content = LayoutInflater.from(parent.context).inflate(
                R.layout.anchored_snackbar_layout,
                parent,
                false
            )

            // The layout must contain these ids; a missing view makes the constructor throw.
            val textView = content.findViewById<TextView>(com.salesforce.androidsdk.R.id.snackbar_text)
            val actionBtn = content.findViewById<Button>(com.salesforce.androidsdk.R.id.snackbar_action)
            val progressBar = content.findViewById<ProgressBar>(R.id.snackbar_progressbar)

            // The content gets no in or out animation of its own, because both callback methods
            // are empty.
            val callback = ContentViewCallback(content)
            val snackbar = AnchoredSnackbar(
                parent,
                content,
                callback,
                textView,
                actionBtn,
                progressBar
            )
            snackbar.view.setBackgroundColor(
                ContextCompat.getColor(
                    parent.context,
                    R.color.safeBackground
                )
            )
            // Takes the base bar's LENGTH constants or a time in milliseconds.
            snackbar.duration = duration
            return snackbar
        }
    }

    fun setText(resId: Int): AnchoredSnackbar {
        textView.text = context.getText(resId)
        return this
    }

    fun setButtonText(resId: Int): AnchoredSnackbar {
        actionBtn.text = context.getText(resId)
        return this
    }

    fun updateText(resId: Int) {

        if (isShown) {
            // Moving the text down by the bar's height slides it out of sight. REVERSE with one
            // repeat plays down for 1000 ms, then back up for 1000 ms, about 2000 ms in all.
            val animator = ObjectAnimator.ofFloat(
                textView, "translationY", view.height.toFloat()
            )
            animator.duration = 1000
            animator.repeatMode = ValueAnimator.REVERSE
            animator.repeatCount = 1
            animator.interpolator = AccelerateDecelerateInterpolator()

            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                    // The repeat falls when the text is fully hidden, so the new text appears only
                    // on the way back up.
                    textView.text = context.getText(resId)
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                }
            })
            animator.start()
        } else {
            // If the bar is not on screen, there is nothing to animate, so the text is set at
            // once.
            setText(resId)
        }
    }

    fun showLoadingIndicator() {
        // Starts from transparent, so the bar shows up only after 1000 ms of delay plus 300 ms of
        // fade.
        progressBar.alpha = 0f
        progressBar.visibility = View.VISIBLE

        progressBar.animate()
            .setDuration(300)
            .setStartDelay(1000)
            .alpha(1f)
            .start()
    }

    /**
     * A null startDelay means 1000 ms. Alpha is reset to 1 first, so the fade always starts from
     * fully opaque.
     */
    fun hideLoadingIndicator(startDelay: Long?, endAction: Runnable?) {
        progressBar.alpha = 1f
        progressBar.visibility = View.VISIBLE

        progressBar.animate()
            .setDuration(300)
            .setStartDelay(startDelay ?: 1000)
            .alpha(0f)
            .withEndAction {
                // INVISIBLE rather than GONE keeps the bar's layout space, so the other views
                // don't shift.
                progressBar.visibility = View.INVISIBLE
                endAction?.run()
            }
            .start()
    }

    fun transitionToActionState(resId: Int, actionButtonResId: Int) {
        if (isShown) {
            updateText(resId)
            actionBtn.text = context.getText(actionButtonResId)

            // Example timing: the text slides for 0 to 2000 ms and the progress bar fades over
            // 1000 to 1300 ms. The button then waits 300 ms and fades in over 1600 to 1900 ms.
            hideLoadingIndicator(1000, Runnable {
                //ensure alpha
                actionBtn.alpha = 0f
                actionBtn.visibility = View.VISIBLE

                actionBtn.animate()
                    .setDuration(300)
                    .setStartDelay(300)
                    .alpha(1f)
                    .start()
            })
        } else {
            // If the bar is not shown, it jumps straight to the final action state with no
            // animation.
            progressBar.visibility = View.INVISIBLE
            actionBtn.text = context.getText(actionButtonResId)
            actionBtn.visibility = View.VISIBLE
            textView.text = context.getText(resId)
        }
    }

    fun showIfNotShown() {
        // Guards against calling show again on a bar that is already visible.
        if (!isShown) {
            show()
        }
    }

    class ContentViewCallback(val content: View) : com.google.android.material.snackbar.ContentViewCallback {
        override fun animateContentIn(delay: Int, duration: Int) {
            // Do nothing
        }

        override fun animateContentOut(delay: Int, duration: Int) {
            // Do nothing
        }
    }
}
