/*
 * Tests InstallTracker against in-memory fakes: a device id store, sets of pending and sent ids,
 * referrer results played back in order, and a trackInstallEvent that records props and returns
 * whether the event counts as queued. The tests cover retrying a transient referrer failure, the
 * referrer fields on success, and which device ids report an install.
 */
package com.draretor.sdk

import com.draretor.sdk.storage.DeviceIdProvider
import com.draretor.sdk.storage.DeviceIdStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Coroutines and OkHttp probe for Android's classes, which load only in Robolectric's sandbox.
@RunWith(RobolectricTestRunner::class)
class InstallTrackerTest {
    private var storedDeviceId: String? = null
    private val pending = mutableSetOf<String>()
    private val sent = mutableSetOf<String>()
    private val tracked = mutableListOf<Map<String, String>>()
    /**
     * Index into the scripted results, shared by every tracker a test builds; a read past the end
     * throws.
     */
    private var reads = 0

    private val metadata = InstallMetadata(osVersion = "15", appVersion = "1.2", deviceModel = "Pixel", locale = "en-US")
    private val metadataKeys = setOf("os_version", "app_version", "device_model", "locale")

    /**
     * Each call builds a new tracker over the same fields, so successive trackers see each other's
     * stored id and install state.
     */
    private fun tracker(vararg results: InstallReferrerReadResult, queued: Boolean = true) = InstallTracker(
        deviceIds = DeviceIdProvider(object : DeviceIdStorage {
            override fun get() = storedDeviceId
            override fun set(value: String) {
                storedDeviceId = value
            }
        }),
        installState = object : InstallStateStorage {
            override fun hasInstallSent(deviceId: String) = deviceId in sent
            override fun hasInstallPending(deviceId: String) = deviceId in pending
            override fun markInstallPending(deviceId: String) {
                pending += deviceId
            }
            override fun markInstallSent(deviceId: String) {
                sent += deviceId
                pending -= deviceId
            }
        },
        referrerReader = object : InstallReferrerReader {
            override suspend fun read() = results[reads++]
        },
        metadataProvider = object : InstallMetadataProvider {
            override fun metadata() = metadata
        },
        logger = RecordingLogger(),
        retryDelayMs = 0L,
        trackInstallEvent = { props ->
            tracked += props
            queued
        },
    )

    @Test
    fun transientFailureIsReadOnceMoreAndSuccessCarriesReferrerFields() = runBlocking {
        val transient = InstallReferrerReadResult.TransientFailure(1, "SERVICE_UNAVAILABLE")
        // Of three scripted transient failures only two are read: one retry, then the install is
        // still reported with metadata alone.
        tracker(transient, transient, transient).trackFirstInstallIfNeeded()
        assertEquals(2, reads)
        assertEquals(metadataKeys, tracked.single().keys)

        // Clearing the stored id makes the provider create a new one, which counts as a fresh
        // install.
        storedDeviceId = null
        reads = 0
        tracked.clear()
        tracker(InstallReferrerReadResult.Success(InstallReferrerData("utm_source=ads", 100L, 200L))).trackFirstInstallIfNeeded()
        val expected = mapOf("referrer_raw" to "utm_source=ads", "referrer_click_ts" to "100", "install_begin_ts" to "200")
        assertEquals(expected, tracked.single() - metadataKeys)
        assertTrue(storedDeviceId in sent)
    }

    @Test
    fun onlyANewOrPendingDeviceIdReportsAndAFailedQueueStaysPending() = runBlocking {
        val unsupported = InstallReferrerReadResult.PermanentFailure(2, "FEATURE_NOT_SUPPORTED")
        storedDeviceId = "existing"
        // An id already stored but neither pending nor sent reports nothing.
        tracker(unsupported).trackFirstInstallIfNeeded()
        assertTrue(tracked.isEmpty())

        pending += "existing"
        // A pending id is reported again, but queued = false leaves it pending rather than sent.
        tracker(unsupported, queued = false).trackFirstInstallIfNeeded()
        assertEquals(1, tracked.size)
        assertEquals(setOf("existing"), pending)
        assertTrue(sent.isEmpty())

        // Resets the shared index, since this tracker's single result sits at position 0.
        reads = 0
        tracker(unsupported).trackFirstInstallIfNeeded()
        assertEquals(2, tracked.size)
        // Once queued, the id moves from pending to sent.
        assertEquals(setOf("existing"), sent)
        assertFalse("existing" in pending)
    }
}
