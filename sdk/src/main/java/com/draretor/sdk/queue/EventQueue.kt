package com.draretor.sdk.queue

import com.draretor.sdk.model.EventEnvelope

/**
 * Offline queue for events waiting to be uploaded.
 */
interface EventQueue {

    /**
     * Adds the event at the tail, evicting the oldest events when limits are exceeded.
     */
    fun enqueue(event: EventEnvelope): EnqueueResult

    /**
     * Returns the oldest queued events up to [limit] without removing them.
     */
    fun peek(limit: Int): List<QueuedEvent>

    /**
     * Removes the events with the given sequence numbers.
     */
    fun remove(sequences: Collection<Long>)

    /**
     * Number of events currently held in the queue.
     */
    fun size(): Int

    /**
     * Returns and resets count of events dropped because queue limits were exceeded.
     */
    fun drainDroppedEvents(): Long
}
