/*
 * Forwards SDK log messages to Android's Log at info, warning and error levels.
 */
package com.draretor.sdk

import android.util.Log

/**
 * All SDK logs go under the "DrareTor" tag.
 */
internal object AndroidMmpLogger : MmpLogger {
    private const val TAG = "DrareTor"

    override fun info(message: String) {
        Log.i(TAG, message)
    }

    override fun warn(message: String) {
        Log.w(TAG, message)
    }

    override fun error(message: String, throwable: Throwable?) {
        // The throwable is passed only when present, which picks the matching Log.e overload.
        if (throwable == null) {
            Log.e(TAG, message)
        } else {
            Log.e(TAG, message, throwable)
        }
    }
}
