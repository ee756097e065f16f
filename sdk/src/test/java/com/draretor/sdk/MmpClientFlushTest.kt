package com.draretor.sdk

import com.draretor.sdk.model.EventEnvelope
import com.draretor.sdk.queue.FileEventQueue
import com.draretor.sdk.storage.DeviceIdProvider
import com.draretor.sdk.storage.DeviceIdStorage
import com.draretor.sdk.transport.BatchEncoder
import com.draretor.sdk.transport.EventTransport
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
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

    private class ScriptedTransport(private val results: ArrayDeque<EventTransport.Result>, private val now: () -> Long) : EventTransport {
        val postedAt = mutableListOf<Long>()

        override fun encode(events: List<EventEnvelope>): ByteArray = BatchEncoder().encode(events)

        override suspend fun post(endpoint: String, appKey: String, timestampSeconds: Long, signature: String, body: ByteArray): EventTransport.Result {
            postedAt += now()
            return results.removeFirst()
        }

        override fun close() = Unit
    }

    private fun TestScope.client(vararg results: EventTransport.Result): Pair<MmpClient, ScriptedTransport> {
        val transport = ScriptedTransport(ArrayDeque(results.toList())) { testScheduler.currentTime }
        val dispatcher = StandardTestDispatcher(testScheduler)
        val client = MmpClient(
            config = testConfig().copy(autoSessionTracking = false, initialRetryDelayMs = 100L, maxRetryDelayMs = 250L, maxFlushAttempts = 5),
            platform = AndroidPlatform,
            deviceIds = DeviceIdProvider(object : DeviceIdStorage {
                override fun get() = "device"
                override fun set(value: String) = Unit
            }),
            queue = queue,
            transport = transport,
            clock = SystemClock,
            logger = RecordingLogger(),
            scope = CoroutineScope(dispatcher),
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

        assertEquals(listOf(0L, 100L, 300L, 550L), transport.postedAt)
        assertEquals(0, queue.size())
    }

    @Test
    fun permanentFailureStopsAndKeepsEventsQueued() = runTest {
        val (client, transport) = client(EventTransport.Result.PermanentFailure(401, "bad signature"))

        assertFalse(client.flush())

        assertEquals(1, transport.postedAt.size)
        assertEquals(1, queue.size())
    }
}
