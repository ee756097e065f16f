package com.draretor.sdk

/**
 * Two seconds is the wait limit, in milliseconds, when closing the client.
 */
private const val CLOSE_WAIT_TIMEOUT_MS = 2_000L
