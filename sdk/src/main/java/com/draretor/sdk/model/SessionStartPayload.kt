/*
 * Carries the fields that identify a session when it starts, serialized under snake_case keys.
 */
package com.draretor.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Uses the same three key names as SessionEndPayload.
 */
@Serializable
internal data class SessionStartPayload(
    @SerialName("session_id")
    val sessionId: String,
    @SerialName("session_index")
    val sessionIndex: Long,
    @SerialName("started_at_ms")
    val startedAtMs: Long
)
