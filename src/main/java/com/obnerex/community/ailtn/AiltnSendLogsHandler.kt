package com.obnerex.community.ailtn

import com.obnerex.community.activity.CommunitiesWebviewActivity
import com.obnerex.community.dagger.WebActivityComponent
import com.obnerex.community.interfaces.Logger
import com.obnerex.community.sdk.UserManager
import com.obnerex.community.webview.CommunityWebView.EvaluationResult
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hands the stored instrumentation events to the page, which uploads them, and deletes them once
 * the page reports the upload of their transaction complete.
 */
@WebActivityComponent.WebActivity
class AiltnSendLogsHandler @Inject constructor(
    private val activity: CommunitiesWebviewActivity,
    private val userManager: UserManager,
    private val logger: Logger,
    private val scope: CoroutineScope
) {
    /**
     * Deletes the events a transaction carried, by txn id, from the store they were read from.
     */
    private val pending = ConcurrentHashMap<String, () -> Unit>()

    /**
     * Dispatches `nativeAiltnPayload` on the page's window with detail {txnId, events}.
     */
    fun sendEventPayload() {
        scope.launch {
            // A fresh id per send, so a reply deletes only the batch it belongs to.
            val txnId = UUID.randomUUID().toString()
            val detail = withContext(Dispatchers.IO) {
                val store = userManager.user.analyticsManager.analyticsManager.eventStoreManager
                val events = store.fetchAllEvents()
                // With an empty store nothing is sent and nothing is left pending.
                if (events.isEmpty()) return@withContext null
                val ids = events.map { it.eventId }
                // The ids are taken now, so events stored after this fetch survive the delete.
                pending[txnId] = { store.deleteEvents(ids) }
                JSONObject()
                    .put("txnId", txnId)
                    .put("events", JSONArray(events.map { it.toJson() }))
            }
            if (detail == null) {
                logger.i("No AILTN events to send")
                return@launch
            }
            // The detail's JSON text is pasted in as a JavaScript object literal.
            val script = "window.dispatchEvent(new CustomEvent('nativeAiltnPayload', {detail: $detail}));"
            // A failed evaluation drops the entry, and its events stay for a later send.
            if (activity.lazyCommunityWebView.get().evaluateJavaScript(script) is EvaluationResult.Error) {
                pending.remove(txnId)
            }
        }
    }

    /**
     * A txn id deletes exactly the events sent under it; null (a failed upload) keeps them all.
     */
    fun handlePayloadResponse(txnId: String?) {
        if (txnId == null) return
        // An unknown or already handled id only logs, so a second reply deletes nothing.
        val delete = pending.remove(txnId) ?: return logger.w("Unknown AILTN transaction $txnId")
        // The store is written on IO, off the caller's thread.
        scope.launch(Dispatchers.IO) { delete() }
    }
}
