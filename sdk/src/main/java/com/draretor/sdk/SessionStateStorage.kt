package com.draretor.sdk

/** Platform abstraction for persisting session counters and open-session metadata. */
interface SessionStateStorage {

    fun loadOpenSession(): SessionState?

    fun saveOpenSession(state: SessionState)

    fun clearOpenSession()

    /**
     * Hands out a fresh index each call, so each session gets its own sessionIndex.
     */
    fun nextSessionIndex(): Long
}
