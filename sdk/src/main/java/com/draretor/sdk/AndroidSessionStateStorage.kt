/*
 * Persists the open session and a running session counter in the shared "draretor" preferences
 * file. An open session is saved as three keys, read back only when all three are valid, and
 * removed together. The counter lives under its own key and survives clearing.
 */
package com.draretor.sdk

import android.content.Context
import android.content.SharedPreferences

internal class AndroidSessionStateStorage(
    context: Context,
) : SessionStateStorage {
    private val preferences: SharedPreferences = context.getSharedPreferences("draretor", Context.MODE_PRIVATE)

    override fun loadOpenSession(): SessionState? {
        val sessionId = preferences.getString(KEY_SESSION_ID, null)?.takeIf { it.isNotBlank() } ?: return null
        // A missing or non-positive index, or a start time still at the Long.MIN_VALUE sentinel
        // below, makes the stored session count as absent.
        val sessionIndex = preferences.getLong(KEY_SESSION_INDEX, 0L).takeIf { it > 0L } ?: return null
        val startedAtMs = preferences.getLong(KEY_STARTED_AT_MS, Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE } ?: return null
        return SessionState(
            sessionId = sessionId,
            sessionIndex = sessionIndex,
            startedAtMs = startedAtMs,
        )
    }

    override fun saveOpenSession(state: SessionState) {
        preferences.edit()
            .putString(KEY_SESSION_ID, state.sessionId)
            .putLong(KEY_SESSION_INDEX, state.sessionIndex)
            .putLong(KEY_STARTED_AT_MS, state.startedAtMs)
            .apply()
    }

    override fun clearOpenSession() {
        preferences.edit()
            .remove(KEY_SESSION_ID)
            .remove(KEY_SESSION_INDEX)
            .remove(KEY_STARTED_AT_MS)
            .apply()
    }

    override fun nextSessionIndex(): Long {
        // With no stored counter, the first call returns 1, and later calls return 2, 3 and so on.
        val next = preferences.getLong(KEY_LAST_SESSION_INDEX, 0L) + 1L
        preferences.edit().putLong(KEY_LAST_SESSION_INDEX, next).apply()
        return next
    }

    private companion object {
        const val KEY_SESSION_ID = "session_id"
        const val KEY_SESSION_INDEX = "session_index"
        const val KEY_STARTED_AT_MS = "session_started_at_ms"
        const val KEY_LAST_SESSION_INDEX = "last_session_index"
    }
}
