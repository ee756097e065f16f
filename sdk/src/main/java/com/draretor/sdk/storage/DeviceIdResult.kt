/*
 * Pairs a device ID with whether this provider generated it.
 */
package com.draretor.sdk.storage

data class DeviceIdResult(
    val id: String,
    val createdNow: Boolean,
)
