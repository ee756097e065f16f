/*
 * Records, per device id, whether an install event is pending or already sent, using private
 * shared preferences. Each flag holds a single device id, so a query for any other id reads as
 * false.
 */
package com.draretor.sdk

import android.content.Context
import android.content.SharedPreferences

internal class AndroidInstallStateStorage(
    context: Context,
) : InstallStateStorage {
    /**
     * The "draretor" file is also used by the session storage; keys must not clash.
     */
    private val preferences: SharedPreferences = context.getSharedPreferences("draretor", Context.MODE_PRIVATE)

    override fun hasInstallSent(deviceId: String): Boolean = preferences.getString(KEY_INSTALL_SENT_DEVICE_ID, null) == deviceId

    override fun hasInstallPending(deviceId: String): Boolean = preferences.getString(KEY_INSTALL_PENDING_DEVICE_ID, null) == deviceId

    override fun markInstallPending(deviceId: String) {
        preferences.edit()
            .putString(KEY_INSTALL_PENDING_DEVICE_ID, deviceId)
            .apply()
    }

    /**
     * Marking the install sent also clears the pending flag in the same edit, so one id never
     * stays both pending and sent.
     */
    override fun markInstallSent(deviceId: String) {
        preferences.edit()
            .putString(KEY_INSTALL_SENT_DEVICE_ID, deviceId)
            .remove(KEY_INSTALL_PENDING_DEVICE_ID)
            .apply()
    }

    private companion object {
        const val KEY_INSTALL_SENT_DEVICE_ID = "install_sent_device_id"
        const val KEY_INSTALL_PENDING_DEVICE_ID = "install_pending_device_id"
    }
}
