/*
 * Reads the Play install referrer once as a suspending call by wrapping the callback-based
 * InstallReferrerClient in a coroutine. read opens a connection and waits for the setup callback.
 * It maps the response code to a success, a permanent, transient or generic failure, closes the
 * connection and resumes the caller with that result. Cancelling the caller also closes the
 * connection.
 */
package com.draretor.sdk

import android.content.Context
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class AndroidInstallReferrerReader(
    context: Context,
) : InstallReferrerReader {
    private val appContext = context.applicationContext

    override suspend fun read(): InstallReferrerReadResult = suspendCancellableCoroutine { continuation ->
        val client = InstallReferrerClient.newBuilder(appContext).build()
        // Closes the connection if the caller is cancelled before the setup callback arrives.
        continuation.invokeOnCancellation {
            client.endConnection()
        }

        try {
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    // The caller may already be cancelled when the callback arrives, so resuming
                    // is skipped and only the connection is closed.
                    if (!continuation.isActive) {
                        client.endConnection()
                        return
                    }

                    val result = try {
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                client.installReferrer.let { details: ReferrerDetails ->
                                    InstallReferrerReadResult.Success(
                                        InstallReferrerData(
                                            referrerRaw = details.installReferrer.takeIf { it.isNotBlank() },
                                            referrerClickTsSeconds = details.referrerClickTimestampSeconds,
                                            installBeginTsSeconds = details.installBeginTimestampSeconds,
                                        ),
                                    )
                                }
                            }
                            // Feature-not-supported and developer errors become PermanentFailure.
                            // Disconnected and unavailable service, below, become
                            // TransientFailure. Each carries the raw code and its name.
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> InstallReferrerReadResult.PermanentFailure(
                                code = responseCode,
                                message = responseCodeName(responseCode),
                            )
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED,
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> InstallReferrerReadResult.TransientFailure(
                                code = responseCode,
                                message = responseCodeName(responseCode),
                            )
                            else -> InstallReferrerReadResult.Failure("unknown response code=$responseCode")
                        }
                    } catch (t: Throwable) {
                        // Any throwable raised while reading the details becomes a generic Failure
                        // instead of escaping the callback.
                        InstallReferrerReadResult.Failure("failed to read install referrer", t)
                    }

                    // The connection is closed before resuming, so it is released whichever result
                    // was produced.
                    client.endConnection()
                    continuation.resume(result)
                }

                override fun onInstallReferrerServiceDisconnected() {
                }
            })
        } catch (t: Throwable) {
            // If startConnection itself throws, the client is closed and the caller gets a
            // Failure, unless it has already been cancelled.
            client.endConnection()
            if (continuation.isActive) {
                continuation.resume(
                    InstallReferrerReadResult.Failure("failed to start install referrer connection", t),
                )
            }
        }
    }
}
