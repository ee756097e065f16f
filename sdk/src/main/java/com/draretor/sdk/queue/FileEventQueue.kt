/*
 * Keeps a bounded, sequence-numbered event queue in memory and mirrors it to a file, one JSON line
 * per event. Every public method is synchronized and first calls ensureLoaded, which reads the
 * file once; after that the in-memory list is what counts. Enqueue appends a single line when no
 * limit was hit, while any drop or removal rewrites the whole file through a temp file. The oldest
 * events are dropped first whenever the count or byte limit is exceeded.
 */
package com.draretor.sdk.queue

import com.draretor.sdk.model.EventEnvelope
import kotlinx.serialization.json.Json
import java.io.File

/**
 * File-backed queue using a JSONL file (one JSON object per line).
 */
class FileEventQueue(
    private val file: File,
    private val maxEvents: Int = DEFAULT_MAX_EVENTS,
    private val maxBytes: Long = DEFAULT_MAX_BYTES,
) : EventQueue {

    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val events: MutableList<QueuedEvent> = mutableListOf()
    private var byteSize: Long = 0L
    private var totalDroppedEvents: Long = 0L

    private var nextSequence: Long = 1L
    private var loaded: Boolean = false

    init {
        require(maxEvents > 0) { "maxEvents must be positive" }
        require(maxBytes > 0L) { "maxBytes must be positive" }
    }

    /**
     * Runs once per instance. Lines that fail to decode are skipped and the file is rewritten
     * without them, and events dropped here are not added to totalDroppedEvents.
     */
    private fun ensureLoaded() {
        if (loaded) return

        var corruptLines = 0

        val loadedEvents: MutableList<QueuedEvent> = mutableListOf()
        if (file.exists()) {
            file.readLines().forEach { line ->
                val event = runCatching { json.decodeFromString<QueuedEvent>(line) }.getOrNull()
                if (event == null) {
                    corruptLines++
                } else {
                    loadedEvents.add(event)
                }
            }
        }

        events.clear()
        events.addAll(loadedEvents)

        // Numbering continues after the highest stored sequence, so stored 3 and 7 give 8; an
        // empty queue restarts at 1.
        nextSequence = events.maxOfOrNull { it.sequence }?.plus(1) ?: 1L
        byteSize = events.sumOf { encodedLineSize(it) }

        val droppedOnLoad = enforceLimits()
        if (corruptLines > 0 || droppedOnLoad > 0L) {
            rewriteAll()
        }

        loaded = true
    }

    @Synchronized
    override fun enqueue(event: EventEnvelope): EnqueueResult {
        ensureLoaded()
        file.parentFile?.mkdirs()

        val sequence = nextSequence
        nextSequence += 1
        val queued = QueuedEvent(sequence = sequence, envelope = event)

        events.add(queued)
        byteSize += encodedLineSize(queued)

        val droppedOnThisWrite = enforceLimits()
        totalDroppedEvents += droppedOnThisWrite

        if (droppedOnThisWrite > 0L) {
            rewriteAll()
        } else {
            file.appendText(encodedLine(queued))
        }

        // The new event is missing when its own line exceeds maxBytes, because enforceLimits then
        // drains every event, including it.
        return EnqueueResult(
            queued = queued.takeIf { it in events },
            droppedEvents = droppedOnThisWrite,
        )
    }

    @Synchronized
    override fun peek(limit: Int): List<QueuedEvent> {
        ensureLoaded()
        // Kotlin's take throws for a negative limit.
        return events.take(limit)
    }

    @Synchronized
    override fun remove(sequences: Collection<Long>) {
        ensureLoaded()
        if (sequences.isEmpty()) return

        // A set keeps each membership test cheap; unknown sequences are ignored and leave the file
        // untouched.
        val toRemove = sequences.toSet()
        val before = events.size
        events.removeAll { it.sequence in toRemove }
        if (events.size != before) {
            rewriteAll()
        }
    }

    @Synchronized
    override fun size(): Int {
        ensureLoaded()
        return events.size
    }

    @Synchronized
    override fun drainDroppedEvents(): Long {
        ensureLoaded()
        val dropped = totalDroppedEvents
        totalDroppedEvents = 0L
        return dropped
    }

    private fun enforceLimits(): Long {
        var dropped = 0L
        // Trims from the head, which holds the oldest event; with maxEvents 2 and three events,
        // one event is removed.
        while (events.isNotEmpty() && (events.size > maxEvents || byteSize > maxBytes)) {
            val removed = events.removeAt(0)
            byteSize -= encodedLineSize(removed)
            dropped += 1
        }
        return dropped
    }

    private fun rewriteAll() {
        file.parentFile?.mkdirs()
        // Recomputes byteSize from scratch so it matches exactly what is written.
        byteSize = events.sumOf { encodedLineSize(it) }

        // Write to a temp file, then rename it over the original.
        val tmp = file.resolveSibling(file.name + ".tmp")
        tmp.writeText(events.joinToString(separator = "") { encodedLine(it) })
        val replaced = tmp.renameTo(file)
        if (!replaced) {
            // Fallback: overwrite directly
            file.writeText(tmp.readText())
            tmp.delete()
        }
    }

    private fun encodedLine(event: QueuedEvent): String = json.encodeToString(QueuedEvent.serializer(), event) + "\n"

    /**
     * Counts UTF-8 bytes including the trailing newline, so byteSize matches the bytes this queue
     * writes for each event.
     */
    private fun encodedLineSize(event: QueuedEvent): Long = encodedLine(event).toByteArray(Charsets.UTF_8).size.toLong()

    private companion object {
        const val DEFAULT_MAX_EVENTS: Int = 10_000
        // 5 MiB default.
        const val DEFAULT_MAX_BYTES: Long = 5 * 1024 * 1024
    }
}
