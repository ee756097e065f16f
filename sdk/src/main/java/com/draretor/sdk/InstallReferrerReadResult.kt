/*
 * Result of one referrer read: data on success, response-code failures split into transient and
 * permanent, or a message with optional cause.
 */
package com.draretor.sdk

sealed interface InstallReferrerReadResult {
    data class Success(val data: InstallReferrerData) : InstallReferrerReadResult

    data class TransientFailure(val code: Int, val message: String) : InstallReferrerReadResult

    data class PermanentFailure(val code: Int, val message: String) : InstallReferrerReadResult

    data class Failure(val message: String, val throwable: Throwable? = null) : InstallReferrerReadResult
}
