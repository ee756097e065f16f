/*
 * Returns the stored device ID, or generates, saves and returns a random UUID when storage holds
 * none or only a blank value.
 */
package com.draretor.sdk.storage

import java.util.UUID

class DeviceIdProvider(
    private val storage: DeviceIdStorage,
) {
    private var createdInThisProcess = false

    fun getOrCreate(): String {
        return getOrCreateWithStatus().id
    }

    @Synchronized
    fun getOrCreateWithStatus(): DeviceIdResult {
        val existing = storage.get()?.takeIf { it.isNotBlank() }
        if (existing != null) {
            // createdNow stays true for every later call once this instance has generated the ID;
            // an ID stored by an earlier run reports false.
            return DeviceIdResult(id = existing, createdNow = createdInThisProcess)
        }

        val created = UUID.randomUUID().toString()
        storage.set(created)
        createdInThisProcess = true
        return DeviceIdResult(id = created, createdNow = true)
    }
}
