package com.obnerex.community.activity

import android.app.Activity
import android.content.Intent

/**
 * Whether the activity that opens the Playground selector finishes, leaving the selector alone on
 * the back stack.
 */
enum class FinishOption { FinishActivity, DoNotFinish }

/**
 * The selector is started before this activity finishes.
 */
fun startPlaygroundActivity(activity: Activity, option: FinishOption) {
    activity.startActivity(Intent(activity, PlaygroundSelectorActivity::class.java))
    // With DoNotFinish, this activity stays under the selector, and back returns to it.
    if (option == FinishOption.FinishActivity) activity.finish()
}

/**
 * Goes back to the Playground selector to pick another community; the community screen finishes.
 */
fun CommunitiesWebviewActivity.startPlaygroundActivity() =
    startPlaygroundActivity(this, FinishOption.FinishActivity)
