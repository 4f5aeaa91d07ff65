package com.kakao.adfit.common.report

import android.content.Context
import com.kakao.adfit.common.errors.ErrorReporter
import com.kakao.adfit.common.util.Clock
import org.json.JSONException

/**
 * Use this class to store the count of AdFit actions performed.
 */
class ActionTracker internal constructor(
    val context: Context,
    private val clock: Clock = Clock.getInstance()
) {

    private val store = ActionStore(context, clock)

    /**
     * Records an action by an adUnitId and the corresponding actionId.
     *
     * @param adUnitId AdFit's adUnitId
     * @param actionId An ID to uniquely identify the action
     */
    fun recordAction(adUnitId: String, actionId: String) {
        try {
            // Pending counts are uploaded before recording, so a stale period is sent first and
            // the new action starts a fresh store.
            sendPending()
            store.record(adUnitId, actionId)
        } catch (e: Throwable) {
            ErrorReporter.getInstance().report(e)
            // On any failure the store is cleared, so possibly corrupt counts are dropped and not
            // resent.
            store.flush()
        }
    }

    /**
     * Retrieves the number of actions by the actionId under the adUnitId.
     *
     * @return The number of actions identified by the actionId
     */
    fun getActionCount(adUnitId: String, actionId: String): Int {
        return store.count(adUnitId, actionId)
    }

    fun flush() {
        try {
            store.flush()
        } catch (e: Throwable) {
            // NO-OP
        }
    }

    @Throws(JSONException::class)
    private fun sendPending() {
        val record = store.load()
        // Upload happens only once the stored policy is no longer valid at the current clock time.
        if (!record.getPolicy().isValid(clock.now())) {
            ActionUploader(context).upload(record)
            // Uses the guarded flush, so a flush error here does not reach the caller's failure
            // path.
            flush()
        }
    }
}
