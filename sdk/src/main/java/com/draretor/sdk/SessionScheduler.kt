package com.draretor.sdk

/** Platform abstraction for deferred session-timeout work. */
interface SessionScheduler {

    /**
     * The returned handle cancels the pending block, such as when activity resumes before the
     * timeout fires.
     */
    fun schedule(
        delayMs: Long,
        block: () -> Unit,
    ): Cancellable
}
