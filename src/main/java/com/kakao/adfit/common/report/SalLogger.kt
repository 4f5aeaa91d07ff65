/*
 * Sends a JSON log body to a fixed production endpoint as a one-way POST. send drops blank bodies
 * and queues a SalRequest on the queue AdRequestQueues keeps for the context; the request supplies
 * content type, body bytes and retry policy, and its decoded reply reaches deliverResponse, which
 * discards it.
 */
package com.kakao.adfit.common.report

import android.content.Context
import com.kakao.adfit.ads.AdRequestQueues
import com.kakao.adfit.common.network.DefaultRetryPolicy
import com.kakao.adfit.common.network.HttpUtils
import com.kakao.adfit.common.network.NetworkResponse
import com.kakao.adfit.common.network.Request
import com.kakao.adfit.common.network.Response
import com.kakao.adfit.common.network.RetryPolicy

class SalLogger(val context: Context) {

    fun send(body: String) {
        // An empty or whitespace-only body is dropped, so no request is queued.
        if (body.isBlank()) {
            return
        }
        AdRequestQueues.getQueue(context).add(SalRequest(PRODUCTION_URL, body))
    }

    // Request method 1 is POST
    class SalRequest(url: String?, val body: String) : Request<String>(1, url, null) {

        private val retryPolicy = DefaultRetryPolicy(2500, 0, 1f)

        override fun getBodyContentType(): String {
            return "application/json"
        }

        override fun getRetryPolicy(): RetryPolicy {
            return retryPolicy
        }

        /**
         * Kotlin's toByteArray encodes the body as UTF-8.
         */
        override fun getBodyBytes(): ByteArray {
            return body.toByteArray()
        }

        override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
            return Response.success(String(response.data), HttpUtils.HeaderParser.parseCacheHeaders(response))
        }

        /**
         * The reply is ignored, so callers of send get no result back.
         */
        override fun deliverResponse(response: String) {
            // NO-OP
        }
    }

    companion object {

        private const val PRODUCTION_URL = "https://logs.example/sdk/sal"
        private const val DEVEL_URL = "https://dev.logs.example/sdk/sal"
    }
}
