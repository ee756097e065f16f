/*
 * Immutable SDK settings: app credentials and endpoint, a consent flag, batching and flush timing,
 * retry backoff bounds, queue count and byte limits, and feature switches.
 */
package com.draretor.sdk

/**
 * The default queue byte limit of 5,242,880 equals 5 MiB.
 */
data class MmpConfig(
    val appKey: String,
    val sdkSecret: String,
    val endpoint: String,
    val consentGranted: Boolean = false,
    val batchSize: Int = 50,
    val flushIntervalMs: Long = 30_000L,
    val initialRetryDelayMs: Long = 1_000L,
    val maxRetryDelayMs: Long = 60_000L,
    val maxFlushAttempts: Int = 3,
    val maxQueuedEvents: Int = 10_000,
    val maxQueueBytes: Long = 5_242_880L,
    val gzipRequests: Boolean = true,
    val autoFlush: Boolean = true,
    val autoSessionTracking: Boolean = true,
    val sessionTimeoutMs: Long = 30_000L,
)
