package com.kakao.adfit.common.report

import android.content.Context
import com.kakao.adfit.common.util.Clock
import org.json.JSONException
import org.json.JSONObject

/**
 * The reporting period that began with the store's first record: valid while now lies in it. An
 * empty store has no period yet and stays valid.
 */
class ActionPolicy(val start: Long?, val length: Long = PERIOD_MS) {

    /**
     * Example: with start 1000 and the default length, times 1000 through 86400999 are valid; the
     * end is excluded.
     */
    fun isValid(now: Long): Boolean = start == null || now >= start && now < start + length

    companion object {
        /**
         * 24 hours, which is 86,400,000 ms.
         */
        const val PERIOD_MS = 24L * 60 * 60 * 1000
    }
}

/**
 * What the store holds: the counts of each action id under each ad unit id, and their period.
 */
class ActionRecord(val counts: JSONObject, private val policy: ActionPolicy) {

    fun getPolicy(): ActionPolicy = policy
}

/**
 * Keeps the action counts as JSON in the app's preferences, so that they last across starts.
 */
class ActionStore(context: Context, private val clock: Clock) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Throws(JSONException::class)
    private fun read(): JSONObject = JSONObject(prefs.getString(KEY_DATA, null) ?: "{}")

    @Throws(JSONException::class)
    fun load(): ActionRecord {
        val data = read()
        // start is absent until the first record, so the policy then has no period.
        val start = if (data.has(KEY_START)) data.getLong(KEY_START) else null
        return ActionRecord(data.optJSONObject(KEY_COUNTS) ?: JSONObject(), ActionPolicy(start))
    }

    @Throws(JSONException::class)
    fun record(adUnitId: String, actionId: String) {
        val data = read()
        if (!data.has(KEY_START)) {
            // The period begins at the first record after a flush, and later records never move
            // it.
            data.put(KEY_START, clock.now())
        }
        val counts = data.optJSONObject(KEY_COUNTS) ?: JSONObject().also { data.put(KEY_COUNTS, it) }
        val unit = counts.optJSONObject(adUnitId) ?: JSONObject().also { counts.put(adUnitId, it) }
        // optInt gives 0 for a missing action, so the first record stores 1.
        unit.put(actionId, unit.optInt(actionId) + 1)
        // commit writes before it returns, so a load right after sees the new count.
        prefs.edit().putString(KEY_DATA, data.toString()).commit()
    }

    /** The count of the action under the ad unit; 0 when none is stored or the store is damaged. */
    fun count(adUnitId: String, actionId: String): Int {
        return try {
            load().counts.optJSONObject(adUnitId)?.optInt(actionId) ?: 0
        } catch (e: JSONException) {
            0
        }
    }

    fun flush() {
        // Counts and start go together, so the next record opens a new period.
        prefs.edit().remove(KEY_DATA).commit()
    }

    companion object {
        const val PREFS_NAME = "adfit_actions"
        const val KEY_DATA = "actions"
        private const val KEY_START = "start"
        private const val KEY_COUNTS = "counts"
    }
}
