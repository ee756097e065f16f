/*
 * Tracks, per device ID, whether an install event is pending or already sent.
 */
package com.draretor.sdk

interface InstallStateStorage {
    fun hasInstallSent(deviceId: String): Boolean
    fun hasInstallPending(deviceId: String): Boolean
    fun markInstallPending(deviceId: String)
    fun markInstallSent(deviceId: String)
}
