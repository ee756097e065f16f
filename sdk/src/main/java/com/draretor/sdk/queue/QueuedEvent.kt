/*
 * Pairs an envelope with its queue sequence number, stored as one file line.
 */
package com.draretor.sdk.queue

import com.draretor.sdk.model.EventEnvelope
import kotlinx.serialization.Serializable

@Serializable
data class QueuedEvent(
    val sequence: Long,
    val envelope: EventEnvelope,
)
