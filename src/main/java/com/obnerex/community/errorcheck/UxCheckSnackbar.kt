/*
 * Shows a custom bottom bar inside a CoordinatorLayout, with a message, an optional action button
 * and a close icon, and turns its show, dismiss and click events into suspending calls. make
 * inflates the layout and builds the bar. The init block styles the bar and starts a coroutine in
 * the activity scope that dismisses it when the close icon is clicked. The setMode methods switch
 * between success, action and plain-message looks by changing the text, icon, button visibility
 * and duration. awaitAction combines setModeAction, show and a wait for the button click.
 */
package com.obnerex.community.errorcheck

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.ContentViewCallback
import com.obnerex.community.marker.GlobalMarker
import com.obnerex.community.marker.GlobalMarkerScope
import com.obnerex.community.marker.MarkerScope
import com.obnerex.community.view.awaitClick
import com.shell.sitibv.myjiffylube.R
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every MarkerScope member is forwarded to markerScope, and make supplies GlobalMarkerScope for
 * it.
 */
class UxCheckSnackbar(
    private val activityScope: CoroutineScope,
    markerScope: MarkerScope<GlobalMarker>,
    parent: CoordinatorLayout,
    content: View,
    contentViewCallback: ContentViewCallback
) : BaseTransientBottomBar<UxCheckSnackbar>(parent, content, contentViewCallback),
    MarkerScope<GlobalMarker> by markerScope {

    companion object {

        /**
         * The layout is inflated with a null root, so its root's layout params are dropped, and
         * init sets the size and margins afterwards.
         */
        fun make(scope: CoroutineScope, parent: CoordinatorLayout) =
            UxCheckSnackbar(
                scope,
                GlobalMarkerScope,
                parent,
                LayoutInflater.from(parent.context).inflate(
                    R.layout.ux_check_snackbar,
                    null,
                    false
                ),
                NoExtraAnimationContentViewCallback
            )
    }

    init {

        // The bar stays until it is dismissed; only setModeSuccess shortens this to LENGTH_LONG.
        duration = LENGTH_INDEFINITE
        view.setPadding(0, 0, 0, 0)
        view.background = ContextCompat.getDrawable(
            parent.context,
            R.drawable.ux_check_snackbar_shadow
        )
        (view.layoutParams as CoordinatorLayout.LayoutParams).apply {
            // These margins are raw pixels, not dp, so their on-screen size depends on density:
            // 256 px is 128 dp at density 2.0.
            setMargins(32, 0, 32, 256)
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            width = ViewGroup.LayoutParams.MATCH_PARENT
        }.also { view.layoutParams = it }

        // After the first click, this coroutine dismisses the bar as a manual dismiss and ends. If
        // activityScope is cancelled first, the close icon never dismisses the bar.
        activityScope.launch {
            view.findViewById<AppCompatImageView>(
                R.id.close
            ).awaitClick()
            dispatchDismiss(BaseCallback.DISMISS_EVENT_MANUAL)
        }

        // Lay out the close button row again once it is attached
        (view.findViewById<AppCompatImageView>(
            R.id.close
        ).parent as View).apply {
            post { requestLayout() }
        }

        addCallback(object : BaseCallback<UxCheckSnackbar>() {})
    }

    /**
     * Because only this mode uses LENGTH_LONG, the success message hides itself, while the other
     * modes wait to be dismissed.
     */
    fun setModeSuccess(
        message: CharSequence
    ) {
        duration = LENGTH_LONG
        view.findViewById<TextView>(
            R.id.message
        ).text = message
        view.findViewById<TextView>(
            R.id.message
        ).setCompoundDrawablesRelativeWithIntrinsicBounds(
            R.drawable.ic_ux_check_snackbar_success,
            0,
            0,
            0
        )
        view.findViewById<TextView>(
            R.id.message
        ).isVisible = true
        view.findViewById<MaterialButton>(
            R.id.action
        ).isVisible = false
    }

    /**
     * A null message leaves the current text in place, and the message's visibility is not touched
     * here.
     */
    fun setModeAction(
        buttonTitle: CharSequence,
        message: CharSequence? = null
    ) {
        duration = BaseTransientBottomBar.LENGTH_INDEFINITE
        message?.let { view.findViewById<TextView>(R.id.message).text = it }
        // Passing nulls clears the success icon that setModeSuccess may have set.
        view.findViewById<TextView>(R.id.message).setCompoundDrawablesRelative(
            null,
            null,
            null,
            null
        )
        view.findViewById<MaterialButton>(R.id.action).text = buttonTitle
        view.findViewById<MaterialButton>(R.id.action).isVisible = true
    }

    fun setModeMessage(message: CharSequence) {
        duration = BaseTransientBottomBar.LENGTH_INDEFINITE
        view.findViewById<TextView>(
            R.id.message
        ).text = message
        view.findViewById<TextView>(
            R.id.message
        ).setCompoundDrawablesRelative(
            null,
            null,
            null,
            null
        )
        view.findViewById<TextView>(
            R.id.message
        ).isVisible = true
        view.findViewById<MaterialButton>(
            R.id.action
        ).isVisible = false
    }

    /**
     * The check uses equals, so the CharSequence type matters as well as the characters; a String
     * only matches text stored as a String.
     */
    fun isShowingMessage(message: CharSequence): Boolean {
        return view.findViewById<TextView>(R.id.message).text == message
    }

    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun awaitDismiss() = suspendCoroutine<Unit> { continuation ->
        if (isShownOrQueued) {
            addCallback(object : BaseCallback<UxCheckSnackbar>() {
                override fun onDismissed(transientBottomBar: UxCheckSnackbar?, event: Int) {
                    removeCallback(this)
                    continuation.resume(Unit)
                }
            })
            dispatchDismiss(BaseCallback.DISMISS_EVENT_ACTION)
        } else {
            continuation.resume(Unit)
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun awaitShow() = suspendCoroutine<Unit> { continuation ->
        if (isShownOrQueued) {
            continuation.resume(Unit)
        } else {
            addCallback(object : BaseCallback<UxCheckSnackbar>() {
                override fun onShown(transientBottomBar: UxCheckSnackbar?) {
                    removeCallback(this)
                    continuation.resume(Unit)
                }
            })
            show()
        }
    }

    /**
     * Returns once the action button is clicked, and the bar stays up afterwards; awaitDismiss
     * hides it.
     */
    suspend fun awaitAction(buttonTitle: CharSequence, message: CharSequence? = null) {
        setModeAction(buttonTitle, message)
        show()
        view.findViewById<MaterialButton>(R.id.action).awaitClick()
    }
}
