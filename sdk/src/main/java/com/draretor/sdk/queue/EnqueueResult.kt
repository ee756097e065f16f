package com.draretor.sdk.queue

/**
 * Result of one enqueue call, reporting the stored event and how many older events were evicted.
 */
data class EnqueueResult(
    /**
     * The queued event, or null if normal enqueue dropped it because it was larger than maxBytes.
     */
    val queued: QueuedEvent?,
    /**
     * Total number of oldest events dropped to respect queue limits during this enqueue call.
     * This can exceed 1 if an event is much larger than maxBytes and the queue had to drain.
     */
    val droppedEvents: Long,
)
