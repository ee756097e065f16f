/*
 * End-to-end Robolectric tests of MmpClient on the app's real files and, for delivery, a loopback
 * HTTP server. They check that events queued by one client are sent by a later one as a signed,
 * gzipped batch, that a fresh install is queued once, and that activity lifecycles open, time out,
 * close and recover sessions.
 */
package com.draretor.sdk

import android.app.Activity
import android.app.Application
import com.draretor.sdk.model.EventEnvelope
import java.util.concurrent.LinkedBlockingQueue
import java.util.zip.GZIPInputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MmpClientTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private class Received(val path: String, val headers: Map<String, String?>, val body: ByteArray)

    @Test
    fun eventsQueuedByOneClientAreSignedGzippedAndDeliveredByTheNext() {
        val received = LinkedBlockingQueue<Received>()
        // Records each request's path, chosen headers and raw body, then answers 200 with accepted
        // and rejected counts.
        val server = localServer { exchange ->
            val headers = listOf("X-Mmp-Key", "X-Mmp-Timestamp", "X-Mmp-Signature", "Content-Encoding")
                .associateWith { exchange.requestHeaders.getFirst(it) }
            received += Received(exchange.requestURI.path, headers, exchange.requestBody.readBytes())
            exchange.answer(200, """{"accepted":2,"rejected":0}""")
        }
        try {
            val config = testConfig(endpoint = "http://127.0.0.1:${server.address.port}/")
            // testConfig turns auto-flush off, so this client only queues; it waits for two queued
            // events before closing.
            MmpClient(app, config).apply {
                trackEvent("purchase", mapOf("sku" to "gem"))
                awaitEvents(app) { events -> events.size == 2 }
                close()
            }
            // Closing the first client sent nothing.
            assertTrue(received.isEmpty())

            // A new client reads the same queue file and sends it on an explicit flush.
            val next = MmpClient(app, config)
            assertTrue(runBlocking { next.flush() })
            next.close()

            val request = received.single()
            assertEquals("/v1/events", request.path)
            assertEquals("app-key", request.headers["X-Mmp-Key"])
            assertEquals("gzip", request.headers["Content-Encoding"])
            // The signature is checked against the gunzipped body, recomputed as HMAC-SHA256 over
            // the timestamp header, a dot and the body.
            val body = GZIPInputStream(request.body.inputStream()).readBytes()
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("secret".toByteArray(), "HmacSHA256")) }
            mac.update("${request.headers["X-Mmp-Timestamp"]}.".toByteArray())
            val expectedSignature = mac.doFinal(body).joinToString("") { "%02x".format(it) }
            assertEquals(expectedSignature, request.headers["X-Mmp-Signature"])
            val batch = Json.parseToJsonElement(body.decodeToString()).jsonObject
            assertEquals("app-key", batch["appKey"]!!.jsonPrimitive.content)
            val purchase = batch["events"]!!.jsonArray.map { it.jsonObject }.single { it.string("name") == "purchase" }
            // Tracked props arrive with platform added.
            assertEquals(mapOf("sku" to "gem", "platform" to "android"), purchase["props"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content })
            // An accepted batch leaves the queue file empty.
            assertEquals(emptyList<EventEnvelope>(), queuedEvents(app))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun firstInitOnFreshStorageQueuesOneInstallWithMetadata() {
        MmpClient(app, testConfig()).apply {
            awaitEvents(app) { events -> events.any { it.name == "install" } }
            close()
        }
        // A second client on the same storage adds no install; single would throw on two.
        MmpClient(app, testConfig()).close()

        val install = queuedEvents(app).single { it.name == "install" }
        assertEquals(setOf("os_version", "app_version", "device_model", "locale", "platform"), install.props.keys)
    }

    @Test
    fun activitiesOpenAndEndSessionsAndRecoverOneLeftOpen() {
        // Seeds a session left open by an earlier process, with index 7 and start 1000, which the
        // client ends as recovered.
        AndroidSessionStateStorage(app).saveOpenSession(SessionState("left-open", 7L, 1_000L))
        val client = MmpClient(app, testConfig(sessionTimeoutMs = 200L))
        val first = Robolectric.buildActivity(Activity::class.java).setup()
        // Two started activities share one session; only the second stop leaves none started and
        // arms the 200 ms timeout.
        val second = Robolectric.buildActivity(Activity::class.java).setup()
        first.stop()
        second.stop()
        awaitEvents(app) { events -> events.any { it.props["end_reason"] == SessionEndReasons.TIMEOUT } }
        // Starting again after the timeout opens a second session.
        first.start()
        awaitEvents(app) { events -> events.count { it.name == "session_start" } == 2 }
        client.close()

        val events = queuedEvents(app)
        val starts = events.filter { it.name == "session_start" }
        // Indices run 1 and 2: the seeded index 7 does not advance the counter.
        assertEquals(listOf("1", "2"), starts.map { it.props["session_index"] })
        val ends = events.filter { it.name == "session_end" }.associateBy { it.props["session_id"] }
        assertEquals(SessionEndReasons.RECOVERED, ends.getValue("left-open").props["end_reason"])
        assertEquals(SessionEndReasons.TIMEOUT, ends.getValue(starts[0].props["session_id"]).props["end_reason"])
        // Closing the client ends the still-open second session as CLOSED.
        assertEquals(SessionEndReasons.CLOSED, ends.getValue(starts[1].props["session_id"]).props["end_reason"])
        assertFalse(ends.values.any { it.props["duration_ms"]!!.toLong() < 0L })
    }

    private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.content
}
