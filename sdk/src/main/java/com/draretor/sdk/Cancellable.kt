/*
 * Defines a handle whose cancel stops the work it was returned for.
 */
package com.draretor.sdk

interface Cancellable {
    fun cancel()
}
