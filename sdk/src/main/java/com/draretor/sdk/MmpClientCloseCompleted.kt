package com.draretor.sdk

import kotlinx.coroutines.joinAll
import kotlinx.coroutines.sync.withLock

// Closes the session under its lock, then waits for all pending tracking jobs.
internal class MmpClientCloseCompleted(
    private val client: MmpClient,
) {
    suspend operator fun invoke() {
        // The session is closed under the same lock the session operations use, so closing does
        // not interleave with them.
        client.sessionMutex.withLock {
            client.sessionTracker?.close()
        }
        // The child list is copied first, and only jobs that exist at this moment are awaited.
        client.trackJob.children.toList().joinAll()
    }
}
