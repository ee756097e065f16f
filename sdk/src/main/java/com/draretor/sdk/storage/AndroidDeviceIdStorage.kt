/*
 * Keeps one device ID string in app-private shared preferences under a fixed key, implementing
 * DeviceIdStorage.
 */
package com.draretor.sdk.storage

import android.content.Context

class AndroidDeviceIdStorage(
    context: Context,
) : DeviceIdStorage {
    private val preferences = context.getSharedPreferences("draretor", Context.MODE_PRIVATE)

    override fun get(): String? {
        return preferences.getString(KEY, null)
    }

    override fun set(value: String) {
        // apply() writes to disk in the background, but the in-memory value changes at once.
        preferences.edit().putString(KEY, value).apply()
    }

    private companion object {
        const val KEY = "mmp_device_id"
    }
}
