/*
 * Tests how the Ktor transport maps a local server's answers to results: success bodies give
 * accepted and rejected counts, some statuses are retryable and others permanent, and a refused
 * connection is retryable with no status.
 */
package com.draretor.sdk.transport

import com.draretor.sdk.answer
import com.draretor.sdk.localServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Coroutines and OkHttp probe for Android's classes, which load only in Robolectric's sandbox.
@RunWith(RobolectricTestRunner::class)
class KtorEventTransportTest {
    /**
     * Posts an encoded empty batch, and use closes the transport even if the post throws.
     */
    private fun post(endpoint: String): EventTransport.Result =
        KtorEventTransport().use { transport ->
            runBlocking { transport.post(endpoint, "app", 1L, "signature", transport.encode(emptyList())) }
        }

    private fun answerWith(status: Int, body: String): EventTransport.Result {
        val server = localServer { it.answer(status, body) }
        try {
            return post("http://127.0.0.1:${server.address.port}")
        } finally {
            // Stopping in finally frees the port even when the post throws.
            server.stop(0)
        }
    }

    @Test
    fun statusesMapToAcceptedRetryableOrPermanent() {
        // Unknown fields such as extra are ignored when the counts are read.
        assertEquals(EventTransport.Result.Accepted(3, 1), answerWith(200, """{"accepted":3,"rejected":1,"extra":true}"""))
        // A success status with a non-JSON body still counts as accepted, with zero counts.
        assertEquals(EventTransport.Result.Accepted(0, 0), answerWith(202, "not json"))
        for (status in listOf(408, 429, 503)) {
            assertEquals(EventTransport.Result.RetryableFailure(status, "busy"), answerWith(status, "busy"))
        }
        assertEquals(EventTransport.Result.PermanentFailure(401, "bad signature"), answerWith(401, "bad signature"))
    }

    @Test
    fun noAnswerIsRetryableWithoutStatus() {
        // Starts a server only to learn a port, then stops it so nothing is listening there.
        val port = localServer { }.run { address.port.also { stop(0) } }

        val result = post("http://127.0.0.1:$port")

        assertEquals(null, (result as EventTransport.Result.RetryableFailure).statusCode)
    }
}
