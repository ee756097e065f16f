/*
 * Runs MmpClient.flush against a scripted transport on virtual time to check retry backoff, a
 * permanent failure, and that periodic auto-flush keeps going after a flush throws. Each test's
 * client enqueues one purchase event into a file queue in a new temporary directory before the
 * test body runs.
 */
package com.draretor.sdk

import com.draretor.sdk.model.EventEnvelope
import com.draretor.sdk.queue.FileEventQueue
import com.draretor.sdk.storage.DeviceIdProvider
import com.draretor.sdk.storage.DeviceIdStorage
import com.draretor.sdk.transport.BatchEncoder
import com.draretor.sdk.transport.EventTransport
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Coroutines and OkHttp probe for Android's classes, which load only in Robolectric's sandbox.
@RunWith(RobolectricTestRunner::class)
class MmpClientFlushTest {
    private val queue = FileEventQueue(File(Files.createTempDirectory("flush").toFile(), "events.jsonl"))

    private val logger = RecordingLogger()

    /**
     * Returns the scripted results in order and records the virtual time of each post; one post
     * more than there are scripted results makes removeFirst throw.
     */
    private class ScriptedTransport(private val results: ArrayDeque<EventTransport.Result>, private val now: () -> Long) : EventTransport {
        val postedAt = mutableListOf<Long>()
        var encodeFailures = 0

        override fun encode(events: List<EventEnvelope>): ByteArray {
            // Post-decrement: with encodeFailures = 2 the first two calls throw and the third
            // encodes.
            if (encodeFailures-- > 0) throw IllegalStateException("encoding failed")
            return BatchEncoder().encode(events)
        }

        override suspend fun post(endpoint: String, appKey: String, timestampSeconds: Long, signature: String, body: ByteArray): EventTransport.Result {
            postedAt += now()
            return results.removeFirst()
        }

        override fun close() = Unit
    }

    private fun TestScope.client(vararg results: EventTransport.Result, autoFlush: Boolean = false): Pair<MmpClient, ScriptedTransport> {
        val transport = ScriptedTransport(ArrayDeque(results.toList())) { testScheduler.currentTime }
        val dispatcher = StandardTestDispatcher(testScheduler)
        // Retry delay starts at 100 ms and is capped at 250 ms, maxFlushAttempts is 5, and
        // auto-flush, when on, ticks every 1000 ms.
        val client = MmpClient(
            config = testConfig().copy(autoSessionTracking = false, autoFlush = autoFlush, flushIntervalMs = 1_000L, initialRetryDelayMs = 100L, maxRetryDelayMs = 250L, maxFlushAttempts = 5),
            platform = AndroidPlatform,
            deviceIds = DeviceIdProvider(object : DeviceIdStorage {
                override fun get() = "device"
                override fun set(value: String) = Unit
            }),
            queue = queue,
            transport = transport,
            clock = SystemClock,
            logger = logger,
            scope = backgroundScope,
            queueDispatcher = dispatcher,
        )
        queue.enqueue(client.buildEnvelope("id", "device", "purchase", 1L, emptyMap()))
        return client to transport
    }

    @Test
    fun retryableFailuresBackOffUpToTheCapUntilAccepted() = runTest {
        val retry = EventTransport.Result.RetryableFailure(503, "busy")
        val (client, transport) = client(retry, retry, retry, EventTransport.Result.Accepted(1, 0))

        assertTrue(client.flush())

        // Gaps of 100, 200 and 250 ms: the delay doubles from 100 and the next 400 is capped to
        // 250, giving posts at 0, 100, 300 and 550.
        assertEquals(listOf(0L, 100L, 300L, 550L), transport.postedAt)
        assertEquals(0, queue.size())
    }

    @Test
    fun permanentFailureStopsAndKeepsEventsQueued() = runTest {
        val (client, transport) = client(EventTransport.Result.PermanentFailure(401, "bad signature"))

        assertFalse(client.flush())

        // There is no retry after a permanent failure, and the event stays in the queue.
        assertEquals(1, transport.postedAt.size)
        assertEquals(1, queue.size())
    }

    @Test
    fun aFlushThatThrowsIsLoggedAndTheNextPeriodicTickStillSends() = runTest {
        val (client, transport) = client(EventTransport.Result.Accepted(1, 0), autoFlush = true)
        transport.encodeFailures = 2

        client.flushAsync()
        // By 1001 ms the immediate flush and the 1000 ms tick have both failed to encode, so
        // nothing was posted.
        advanceTimeBy(1_001L)
        assertEquals(0, transport.postedAt.size)
        advanceTimeBy(1_000L)

        // The 2000 ms tick encodes and sends, showing the earlier failures did not stop the
        // periodic loop.
        assertEquals(listOf(2_000L), transport.postedAt)
        assertEquals(0, queue.size())
        assertEquals(2, logger.messages.count { it.startsWith("flush failed") })
    }
}
