/*
 * Read and write access to one persisted device ID string.
 */
package com.draretor.sdk.storage

interface DeviceIdStorage {
    fun get(): String?

    fun set(value: String)
}
