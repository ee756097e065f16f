/*
 * Suspending source of install referrer results, plus a helper that names InstallReferrerResponse
 * codes for log messages.
 */
package com.draretor.sdk

import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse

interface InstallReferrerReader {
    suspend fun read(): InstallReferrerReadResult
}

// Maps an install referrer response code to a readable name.
fun responseCodeName(code: Int): String = when (code) {
    // Codes outside these five fall to UNKNOWN_ followed by the number, so 7 yields UNKNOWN_7.
    InstallReferrerResponse.SERVICE_DISCONNECTED -> "SERVICE_DISCONNECTED"
    InstallReferrerResponse.OK -> "OK"
    InstallReferrerResponse.SERVICE_UNAVAILABLE -> "SERVICE_UNAVAILABLE"
    InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> "FEATURE_NOT_SUPPORTED"
    InstallReferrerResponse.DEVELOPER_ERROR -> "DEVELOPER_ERROR"
    else -> "UNKNOWN_$code"
}
