/*
 * Counts started activities, keeps the open session in memory and in SessionStateStorage, and
 * reports starts and ends through the callback as flat string maps. A stop that leaves no started
 * activity schedules a timeout, and a later start cancels it and keeps the same session. Each
 * scheduled timeout carries a generation number, which is checked when it runs. Timeouts end a
 * session at the last stop time; recovery and close end it at the current clock.
 */
package com.draretor.sdk

import com.draretor.sdk.model.EventNames
import com.draretor.sdk.model.SessionEndPayload
import com.draretor.sdk.model.SessionStartPayload
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Opens a session when the first activity starts and ends it [sessionTimeoutMs] after the last
 * one stops. The timeout may fire on another thread than the lifecycle calls, so every entry
 * point takes the instance lock.
 */
internal class SessionTracker(
    private val sessionTimeoutMs: Long,
    private val storage: SessionStateStorage,
    private val clock: Clock,
    private val scheduler: SessionScheduler,
    private val logger: MmpLogger,
    private val callback: (String, Map<String, String>) -> Unit,
) {
    private var startedActivities = 0
    private var openSession: SessionState? = null
    private var pendingEnd: Cancellable? = null
    /**
     * Raised once per scheduled timeout; each timeout block captures its own value.
     */
    private var pendingEndGeneration = 0L
    /**
     * End time for a timeout, so the wait itself is not counted: a stop at 3000 with the timer
     * firing at 9000 ends the session at 3000.
     */
    private var lastStopMs = 0L

    /**
     * Ends a session that an earlier process left open; its real end is unknown, so it ends now.
     */
    @Synchronized
    fun recoverOpenSession() {
        // The stored session would be this instance's own live one.
        if (openSession != null) return
        val stored = storage.loadOpenSession() ?: return
        endSession(stored, clock.nowMs(), SessionEndReasons.RECOVERED)
    }

    @Synchronized
    fun onActivityStarted() {
        startedActivities += 1
        pendingEnd?.let { pending ->
            pending.cancel()
            pendingEnd = null
            logger.info("session resumed id=${openSession?.sessionId}")
        }
        if (openSession == null) {
            val now = clock.nowMs()
            val state = SessionState(
                sessionId = UuidV7.generate(now),
                sessionIndex = storage.nextSessionIndex(),
                startedAtMs = now,
            )
            // Persisted before the start is reported, so a process that dies mid-session leaves it
            // for recoverOpenSession.
            storage.saveOpenSession(state)
            openSession = state
            callback(
                EventNames.SESSION_START,
                props(SessionStartPayload.serializer(), SessionStartPayload(state.sessionId, state.sessionIndex, state.startedAtMs)),
            )
        }
    }

    @Synchronized
    fun onActivityStopped() {
        if (startedActivities > 0) startedActivities -= 1
        // The pendingEnd check keeps a second timer from being scheduled while one is outstanding.
        if (startedActivities > 0 || openSession == null || pendingEnd != null) return
        lastStopMs = clock.nowMs()
        val generation = ++pendingEndGeneration
        pendingEnd = scheduler.schedule(sessionTimeoutMs) { onTimeout(generation) }
    }

    @Synchronized
    fun close() {
        pendingEnd?.cancel()
        pendingEnd = null
        openSession?.let { endSession(it, clock.nowMs(), SessionEndReasons.CLOSED) }
    }

    @Synchronized
    private fun onTimeout(generation: Long) {
        // A timeout cancelled or replaced after it began to run is ignored.
        if (generation != pendingEndGeneration || pendingEnd == null) return
        pendingEnd = null
        openSession?.let { endSession(it, lastStopMs, SessionEndReasons.TIMEOUT) }
    }

    private fun endSession(state: SessionState, endedAtMs: Long, reason: String) {
        openSession = null
        storage.clearOpenSession()
        val payload = SessionEndPayload(
            sessionId = state.sessionId,
            sessionIndex = state.sessionIndex,
            startedAtMs = state.startedAtMs,
            endedAtMs = endedAtMs,
            durationMs = (endedAtMs - state.startedAtMs).coerceAtLeast(0L),
            endReason = reason,
        )
        callback(EventNames.SESSION_END, props(SessionEndPayload.serializer(), payload))
    }

    /**
     * Each field becomes its primitive content as a string, so 1000 becomes "1000"; a nested field
     * would make jsonPrimitive throw.
     */
    private fun <T> props(serializer: KSerializer<T>, payload: T): Map<String, String> =
        Json.encodeToJsonElement(serializer, payload).jsonObject.mapValues { it.value.jsonPrimitive.content }
}
