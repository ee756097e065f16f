package com.draretor.sdk

/**
 * Log sink for SDK messages, so callers can be given a logger that records them.
 */
internal interface MmpLogger {
    fun info(message: String)

    fun warn(message: String)

    /**
     * The throwable defaults to null, so plain error messages need no exception.
     */
    fun error(message: String, throwable: Throwable? = null)
}
