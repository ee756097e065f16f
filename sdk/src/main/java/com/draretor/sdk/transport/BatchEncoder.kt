/*
 * Serializes a list of event envelopes into one UTF-8 JSON batch request body.
 */
package com.draretor.sdk.transport

import com.draretor.sdk.model.EventBatchRequest
import com.draretor.sdk.model.EventEnvelope
import kotlinx.serialization.json.Json

class BatchEncoder {
    private val json = Json {
        ignoreUnknownKeys = true
        // Null properties are left out of the output instead of being written as null.
        explicitNulls = false
    }

    fun encode(events: List<EventEnvelope>): ByteArray {
        // The whole batch takes its app key from the first event only.
        val appKey = events.firstOrNull()?.appKey.orEmpty()
        val request = EventBatchRequest(
            appKey = appKey,
            sdkVersion = "0.1.0",
            events = events,
        )
        return json.encodeToString(EventBatchRequest.serializer(), request).toByteArray(Charsets.UTF_8)
    }
}
