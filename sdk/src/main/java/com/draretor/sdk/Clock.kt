package com.draretor.sdk

/**
 * Time source in milliseconds, so callers can be given a fixed time.
 */
internal interface Clock {
    fun nowMs(): Long
}

/**
 * The device's wall clock.
 */
internal object SystemClock : Clock {
    override fun nowMs(): Long = System.currentTimeMillis()
}
