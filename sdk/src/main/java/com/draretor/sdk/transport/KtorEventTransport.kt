package com.draretor.sdk.transport

import com.draretor.sdk.model.EventBatchResponse
import com.draretor.sdk.model.EventEnvelope
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

/**
 * Default [EventTransport] backed by a Ktor [HttpClient], using the OkHttp engine unless
 * another client is supplied.
 *
 * Not part of the public API surface — internal to the SDK.
 */
internal class KtorEventTransport(
    private val client: HttpClient = HttpClient(OkHttp),
    private val gzipRequests: Boolean = false,
) : EventTransport {

    private val encoder = BatchEncoder()
    /**
     * Unknown keys are ignored so extra fields in a server response do not make parsing fail and
     * drop the counts.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    override fun encode(events: List<EventEnvelope>): ByteArray = encoder.encode(events)

    override suspend fun post(
        endpoint: String,
        appKey: String,
        timestampSeconds: Long,
        signature: String,
        body: ByteArray,
    ): EventTransport.Result {
        return try {
            val url = endpoint.trimEnd('/') + "/v1/events"
            // The signature is passed in already computed over the body, so compression only
            // changes the bytes on the wire, never the signed input.
            val payload = if (gzipRequests) gzip(body) else body
            val response: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("X-Mmp-Key", appKey)
                header("X-Mmp-Timestamp", timestampSeconds.toString())
                header("X-Mmp-Signature", signature)
                if (gzipRequests) {
                    header("Content-Encoding", "gzip")
                }
                setBody(payload)
            }
            val status = response.status.value
            when {
                status in 200..299 -> {
                    // An unreadable or unparseable success body counts as nothing accepted or rejected.
                    val text = runCatching { response.bodyAsText() }.getOrDefault("")
                    val parsed = runCatching {
                        json.decodeFromString(EventBatchResponse.serializer(), text)
                    }.getOrElse { EventBatchResponse(accepted = 0, rejected = 0) }
                    EventTransport.Result.Accepted(parsed.accepted, parsed.rejected)
                }
                // 408 and 429 are timeouts and rate limits, and 5xx is server trouble, so a later
                // resend may succeed; any other non-2xx status is treated as final.
                status == 408 || status == 429 || status in 500..599 ->
                    EventTransport.Result.RetryableFailure(status, response.bodyAsText())
                else -> EventTransport.Result.PermanentFailure(status, response.bodyAsText())
            }
        } catch (e: CancellationException) {
            // A cancelled caller stops here rather than being told to retry.
            throw e
        } catch (t: Throwable) {
            // Any other failure while sending or reading the response is treated as retryable.
            EventTransport.Result.RetryableFailure(null, t.message ?: t.javaClass.simpleName)
        }
    }

    /**
     * Closing the transport also closes the client, including one supplied by the caller, so the
     * client cannot be shared beyond this transport's lifetime.
     */
    override fun close() {
        client.close()
    }
}
