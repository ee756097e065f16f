/*
 * Helpers shared by the tests: a logger that keeps messages, a default config, reading and polling
 * the client's queue file, and a loopback HTTP server.
 */
package com.draretor.sdk

import android.content.Context
import com.draretor.sdk.model.EventEnvelope
import com.draretor.sdk.queue.QueuedEvent
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlinx.serialization.json.Json

internal class RecordingLogger : MmpLogger {
    /**
     * Synchronized, since SDK code on other threads may log while a test reads it.
     */
    val messages: MutableList<String> = Collections.synchronizedList(mutableListOf())

    override fun info(message: String) {
        messages += message
    }

    override fun warn(message: String) {
        messages += message
    }

    /**
     * Only the message is kept; the throwable is dropped.
     */
    override fun error(message: String, throwable: Throwable?) {
        messages += message
    }
}

/**
 * Auto-flush is off so tracked events stay in the queue file for the tests to read.
 */
internal fun testConfig(endpoint: String = "http://127.0.0.1:9", sessionTimeoutMs: Long = 30_000L) = MmpConfig(
    appKey = "app-key",
    sdkSecret = "secret",
    endpoint = endpoint,
    autoFlush = false,
    sessionTimeoutMs = sessionTimeoutMs,
)

/** The envelopes in the client's queue file; a line still being written is skipped. */
internal fun queuedEvents(context: Context): List<EventEnvelope> {
    val file = context.filesDir.resolve("draretor/events.jsonl")
    if (!file.exists()) return emptyList()
    // Each line is a QueuedEvent; only its envelope is returned.
    return file.readLines().mapNotNull { line ->
        runCatching { Json.decodeFromString(QueuedEvent.serializer(), line).envelope }.getOrNull()
    }
}

internal fun awaitEvents(context: Context, condition: (List<EventEnvelope>) -> Boolean): List<EventEnvelope> {
    val deadline = System.currentTimeMillis() + 10_000L
    while (true) {
        val events = queuedEvents(context)
        if (condition(events)) return events
        // Polls every 20 ms and, after 10 seconds without a match, throws with the last events
        // read.
        check(System.currentTimeMillis() < deadline) { "queued events never matched: $events" }
        Thread.sleep(20L)
    }
}

/** An HTTP server on a loopback port that answers every request through [handler]. */
internal fun localServer(handler: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Port 0 in create lets the system pick a free port, read back through address.port; use
        // closes each exchange after the handler.
        createContext("/") { exchange -> exchange.use(handler) }
        start()
    }

internal fun HttpExchange.answer(status: Int, body: String) {
    val bytes = body.toByteArray()
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.write(bytes)
}
