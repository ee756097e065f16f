package com.draretor.sdk

/**
 * Time source in milliseconds, so callers can be given a fixed time.
 */
internal interface Clock {
    fun nowMs(): Long
}
