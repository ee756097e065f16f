/*
 * Runs a block once after a delay, in a coroutine launched in the given scope. Cancelling the
 * returned handle before the delay ends stops the coroutine, so the block is skipped.
 */
package com.draretor.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class CoroutineSessionScheduler(
    private val scope: CoroutineScope,
) : SessionScheduler {
    override fun schedule(delayMs: Long, block: () -> Unit): Cancellable {
        val job = scope.launch {
            delay(delayMs)
            block()
        }
        return object : Cancellable {
            override fun cancel() {
                job.cancel()
            }
        }
    }
}
