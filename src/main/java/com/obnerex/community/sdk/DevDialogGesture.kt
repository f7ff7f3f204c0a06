package com.obnerex.community.sdk

import android.view.MotionEvent
import androidx.appcompat.view.WindowCallbackWrapper
import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.salesforce.androidsdk.app.SalesforceSDKManager

/**
 * A touch with three fingers anywhere on the screen opens the SDK's developer support dialog.
 * The window's callback is wrapped, so every touch is seen before the views get it and is then
 * passed on unchanged: the web view keeps its own gestures. Touches reach the wrapper through
 * window.decorView.dispatchTouchEvent, as real input does.
 */
fun CommunitiesWebviewActivity.addDevDialogGestureSupport() {
    val activity = this
    // Wraps whatever callback the window has at this moment, so calling this twice wraps twice.
    window.callback = object : WindowCallbackWrapper(window.callback) {
        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            // Fires as the third finger lands; a fourth finger makes the count 4, so it does not
            // fire again.
            if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN && event.pointerCount == 3) {
                SalesforceSDKManager.getInstance().showDevSupportDialog(activity)
            }
            // The wrapper only watches; the result and the event pass on unchanged.
            return super.dispatchTouchEvent(event)
        }
    }
}
