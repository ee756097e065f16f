/*
 * Contract for encoding event batches and posting a body with app key, timestamp and signature,
 * returning one of three outcomes.
 */
package com.draretor.sdk.transport

import com.draretor.sdk.model.EventEnvelope
import java.io.Closeable

interface EventTransport : Closeable {
    fun encode(events: List<EventEnvelope>): ByteArray
    suspend fun post(
        endpoint: String,
        appKey: String,
        timestampSeconds: Long,
        signature: String,
        body: ByteArray,
    ): Result

    /**
     * Callers can choose whether to retry from the result kind; statusCode may be null.
     */
    sealed interface Result {
        data class Accepted(val accepted: Int, val rejected: Int) : Result
        data class RetryableFailure(val statusCode: Int?, val message: String) : Result
        data class PermanentFailure(val statusCode: Int?, val message: String) : Result
    }
}
