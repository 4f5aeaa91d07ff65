package com.kakao.adfit.common.report

import android.content.Context
import org.json.JSONObject

/**
 * Sends a record's counts and period as a JSON body, through SalLogger's request.
 */
class ActionUploader(private val context: Context) {

    fun upload(record: ActionRecord) {
        val policy = record.getPolicy()
        val body = JSONObject()
        // An empty store has no period, so start and end are left out and only the counts are
        // sent.
        if (policy.start != null) {
            body.put("start", policy.start)
            // end is exclusive; with the default length it is start + 86400000.
            body.put("end", policy.start + policy.length)
        }
        body.put("counts", record.counts)
        SalLogger(context).send(body.toString())
    }
}
