package com.draretor.sdk

/**
 * Handle for stopping scheduled work before it runs.
 */
internal interface Cancellable {
    fun cancel()
}
