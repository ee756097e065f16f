/*
 * Unit tests of SessionTracker with fake storage, a hand-set clock, and a scheduler that only
 * records blocks, so a test fires a timeout by calling scheduled[i]() and sees cancellations by
 * index.
 */
package com.draretor.sdk

import com.draretor.sdk.model.EventNames
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionTrackerTest {
    private var now = 1_000L
    private var stored: SessionState? = null
    private var lastIndex = 0L
    private val scheduled = mutableListOf<() -> Unit>()
    private val cancelled = mutableListOf<Int>()
    private val emitted = mutableListOf<Pair<String, Map<String, String>>>()

    private val tracker = SessionTracker(
        sessionTimeoutMs = 500L,
        storage = object : SessionStateStorage {
            override fun loadOpenSession() = stored
            override fun saveOpenSession(state: SessionState) {
                stored = state
            }
            override fun clearOpenSession() {
                stored = null
            }
            // Session indices count up from 1.
            override fun nextSessionIndex() = ++lastIndex
        },
        clock = object : Clock {
            override fun nowMs() = now
        },
        scheduler = object : SessionScheduler {
            // delayMs is ignored, and cancel only records the index without removing the block, so
            // a cancelled timeout can still be fired to show it is ignored.
            override fun schedule(delayMs: Long, block: () -> Unit): Cancellable {
                val index = scheduled.size
                scheduled += block
                return object : Cancellable {
                    override fun cancel() {
                        cancelled += index
                    }
                }
            }
        },
        logger = RecordingLogger(),
        callback = { name, props -> emitted += name to props },
    )

    private fun names() = emitted.map { it.first }

    @Test
    fun sessionResumesWithinTimeoutAndEndsAtLastStopWhenItFires() {
        // Start at 1000, stop at 2000 schedules block 0, a start cancels it, and a stop at 3000
        // schedules block 1.
        tracker.onActivityStarted()
        now = 2_000L
        tracker.onActivityStopped()
        tracker.onActivityStarted()
        assertEquals(listOf(0), cancelled)
        now = 3_000L
        tracker.onActivityStopped()
        now = 9_000L
        // Block 0 is stale, so firing it at 9000 emits nothing.
        scheduled[0]()
        assertEquals(listOf(EventNames.SESSION_START), names())

        scheduled[1]()

        val end = emitted.last().second
        // The end is stamped at the last stop, 3000, for a duration of 2000 from the start at
        // 1000.
        assertEquals(mapOf("session_id" to emitted[0].second["session_id"], "session_index" to "1", "started_at_ms" to "1000", "ended_at_ms" to "3000", "duration_ms" to "2000", "end_reason" to "timeout"), end)
        assertNull(stored)
    }

    @Test
    fun severalActivitiesShareOneSessionEndedOnlyAfterTheLastStop() {
        tracker.onActivityStarted()
        tracker.onActivityStarted()
        tracker.onActivityStopped()
        // One activity is still started, so nothing is scheduled yet.
        assertTrue(scheduled.isEmpty())
        tracker.onActivityStopped()
        assertEquals(1, scheduled.size)
        assertEquals(listOf(EventNames.SESSION_START), names())
    }

    @Test
    fun recoveryAndCloseEndSessionsWithTheirReasons() {
        stored = SessionState("earlier", 4L, 500L)
        tracker.recoverOpenSession()
        assertEquals(SessionEndReasons.RECOVERED, emitted.single().second["end_reason"])
        assertNull(stored)

        tracker.onActivityStarted()
        tracker.onActivityStopped()
        now = 1_200L
        // Close cancels the timeout scheduled by the stop and ends the session as CLOSED at 1200.
        tracker.close()

        assertEquals(listOf(0), cancelled)
        assertEquals(listOf(EventNames.SESSION_END, EventNames.SESSION_START, EventNames.SESSION_END), names())
        assertEquals(SessionEndReasons.CLOSED, emitted.last().second["end_reason"])
        assertNull(stored)
    }
}
