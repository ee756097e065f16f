/*
 * Serializable batch of event envelopes with an SDK version; only sdkVersion has no default, so
 * callers must always supply it.
 */
package com.draretor.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class EventBatchRequest(
    val appKey: String = "",
    @SerialName("sdk_version")
    val sdkVersion: String,
    val events: List<EventEnvelope> = emptyList(),
)
