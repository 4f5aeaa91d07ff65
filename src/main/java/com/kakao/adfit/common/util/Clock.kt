package com.kakao.adfit.common.util

/**
 * The time source of the ad reporting, so that it can be replaced.
 */
open class Clock {

    /** The current time in milliseconds. */
    open fun now(): Long = System.currentTimeMillis()

    companion object {
        // ActionStore takes a Clock, so a subclass can supply fixed times.
        private val instance = Clock()

        @JvmStatic
        fun getInstance(): Clock = instance
    }
}
