package com.draretor.sdk

interface InstallReferrerReader {
    /**
     * Suspends until a result is available; failures come back as results rather than exceptions.
     */
    suspend fun read(): InstallReferrerReadResult
}

// Maps an install referrer response code to a readable name.
fun responseCodeName(code: Int): String = when (code) {
    -1 -> "SERVICE_DISCONNECTED"
    0 -> "OK"
    1 -> "SERVICE_UNAVAILABLE"
    2 -> "FEATURE_NOT_SUPPORTED"
    3 -> "DEVELOPER_ERROR"
    else -> "UNKNOWN_$code"
}
