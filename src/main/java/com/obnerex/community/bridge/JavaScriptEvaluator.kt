package com.obnerex.community.bridge

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.dagger.WebActivityComponent
import javax.inject.Inject

/**
 * Runs a script in the page.
 */
interface JavaScriptEvaluator {
    /**
     * Suspends, so callers must be in a coroutine.
     */
    suspend fun eval(script: String)
}

/**
 * Evaluates in the activity's community web view; a destroyed view drops the script.
 */
@WebActivityComponent.WebActivity
class CommunityWebViewJavaScriptEvaluator @Inject constructor(
    private val activity: CommunitiesWebviewActivity
) : JavaScriptEvaluator {

    override suspend fun eval(script: String) {
        // The view is resolved on each call, not when this evaluator is built.
        activity.lazyCommunityWebView.get().evaluateJavaScript(script)
    }
}
