package com.draretor.sdk

/** Persisted metadata for a session that has been opened but not yet closed. */
data class SessionState(
    val sessionId: String,
    val sessionIndex: Long,
    val startedAtMs: Long,
)
