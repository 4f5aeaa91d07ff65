package com.kakao.adfit.common.errors

import android.util.Log

/**
 * Records the errors of the ad reporting in the log.
 */
class ErrorReporter private constructor() {

    fun report(throwable: Throwable) {
        // Only logs. The error is not rethrown, so the caller goes on after reporting it.
        Log.e(TAG, "AdFit error: $throwable", throwable)
    }

    companion object {
        private const val TAG = "ErrorReporter"
        private val instance = ErrorReporter()

        @JvmStatic
        fun getInstance(): ErrorReporter = instance
    }
}
