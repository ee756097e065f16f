/*
 * Carries the fields that describe a finished session. Each property is serialized under the
 * snake_case key given by its SerialName.
 */
package com.draretor.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * endReason is a plain String, so no fixed set of values is enforced here.
 */
@Serializable
internal data class SessionEndPayload(
    @SerialName("session_id")
    val sessionId: String,
    @SerialName("session_index")
    val sessionIndex: Long,
    @SerialName("started_at_ms")
    val startedAtMs: Long,
    @SerialName("ended_at_ms")
    val endedAtMs: Long,
    @SerialName("duration_ms")
    val durationMs: Long,
    @SerialName("end_reason")
    val endReason: String
)
