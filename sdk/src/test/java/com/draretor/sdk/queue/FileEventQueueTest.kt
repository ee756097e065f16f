/*
 * Tests the file-backed event queue: limits evict the oldest events and count drops, and reloading
 * from the file skips corrupt lines while keeping sequence numbers and removals.
 */
package com.draretor.sdk.queue

import com.draretor.sdk.model.EventEnvelope
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FileEventQueueTest {
    /**
     * JUnit makes a new instance per test, so each test starts with its own empty temp directory.
     */
    private val file = File(Files.createTempDirectory("queue").toFile(), "events.jsonl")

    private fun event(name: String, props: Map<String, String> = emptyMap()) =
        EventEnvelope(eventId = "id-$name", appKey = "app", mmpDeviceId = "device", name = name, tsMs = 1L, props = props)

    @Test
    fun limitsEvictOldestAndCountDrops() {
        val queue = FileEventQueue(file, maxEvents = 2, maxBytes = 1_000L)
        queue.enqueue(event("a"))
        queue.enqueue(event("b"))
        // With maxEvents 2, the third enqueue evicts "a", the oldest, and reports one drop for
        // this call.
        assertEquals(1L, queue.enqueue(event("c")).droppedEvents)
        assertEquals(listOf("b", "c"), queue.peek(10).map { it.envelope.name })

        // The 2,000-character blob alone exceeds maxBytes of 1,000, so this call drops b, c and
        // itself (3), and the drain returns 1 + 3 = 4.
        val oversized = queue.enqueue(event("big", mapOf("blob" to "x".repeat(2_000))))
        assertNull(oversized.queued)
        assertEquals(3L, oversized.droppedEvents)
        assertEquals(0, queue.size())
        assertEquals(4L, queue.drainDroppedEvents())
        assertEquals(0L, queue.drainDroppedEvents())
    }

    @Test
    fun reloadSkipsCorruptLinesAndRemovesBySequence() {
        FileEventQueue(file).apply {
            enqueue(event("a"))
            enqueue(event("b"))
        }
        // Not valid JSON, so a reload must skip it.
        file.appendText("{not json\n")

        val reloaded = FileEventQueue(file)
        val peeked = reloaded.peek(10)
        assertEquals(listOf("a", "b"), peeked.map { it.envelope.name })
        // The reload rewrote the file without the corrupt line.
        assertEquals(2, file.readLines().size)
        // Sequences go on from the highest reloaded one, 2.
        assertEquals(3L, reloaded.enqueue(event("c")).queued!!.sequence)

        reloaded.remove(listOf(peeked[0].sequence))
        // A fresh queue on the same file shows the removal was saved.
        assertEquals(listOf("b", "c"), FileEventQueue(file).peek(10).map { it.envelope.name })
    }
}
