/*
 * Sends a one-time install event for a device id. It checks the persisted sent and pending flags,
 * then reads the install referrer, retrying at most once after a transient failure. It merges the
 * referrer fields with device metadata into a string map and hands that map to the injected queue
 * function. The pending flag is set before any reading, so a later call resumes an interrupted
 * attempt even though the id is no longer new. The sent flag is set only when the queue function
 * returns true.
 */
package com.draretor.sdk

import com.draretor.sdk.storage.DeviceIdProvider
import kotlinx.coroutines.delay

/**
 * delayRetry and trackInstallEvent are injected so the wait and the send can be replaced;
 * retryDelayMs is the pause before the second referrer read.
 */
internal class InstallTracker(
    private val deviceIds: DeviceIdProvider,
    private val installState: InstallStateStorage,
    private val referrerReader: InstallReferrerReader,
    private val metadataProvider: InstallMetadataProvider,
    private val logger: MmpLogger,
    private val retryDelayMs: Long = DEFAULT_RETRY_DELAY_MS,
    private val delayRetry: suspend (Long) -> Unit = { delay(it) },
    private val trackInstallEvent: suspend (Map<String, String>) -> Boolean
) {
    init {
        require(retryDelayMs >= 0L) { "retryDelayMs must not be negative" }
    }

    suspend fun trackFirstInstallIfNeeded() {
        val deviceId = deviceIds.getOrCreateWithStatus()
        if (installState.hasInstallSent(deviceId.id)) {
            logger.info("install tracking skipped: install already sent device=${deviceId.id}")
            return
        }

        val previouslyPending = installState.hasInstallPending(deviceId.id)
        // createdNow=false with pending=false returns here with no event, while createdNow=false
        // with pending=true continues as a resumed attempt.
        if (!deviceId.createdNow && !previouslyPending) {
            logger.info("install tracking skipped: device id already existed")
            return
        }

        if (!previouslyPending) {
            installState.markInstallPending(deviceId.id)
        }

        val referrerData = readWithSingleRetry()
        val metadata = metadataProvider.metadata()
        val queued = trackInstallEvent(installProps(referrerData, metadata))
        // On false the pending flag stays set, so the next call with the same id repeats the whole
        // read and send.
        if (queued) {
            installState.markInstallSent(deviceId.id)
            logger.info("install event queued device=${deviceId.id} referrer=${referrerData.referrerRaw != null}")
        } else {
            logger.warn("install event queue failed device=${deviceId.id}")
        }
    }

    // Only transient failures are retried, and only once.
    private suspend fun readWithSingleRetry(): InstallReferrerData {
        // Success returns at once; TransientFailure waits retryDelayMs and reads once more; any
        // other result, or a failed second read, goes to fallback.
        return when (val first = referrerReader.read()) {
            is InstallReferrerReadResult.Success -> {
                logger.info("install referrer read succeeded")
                first.data
            }
            is InstallReferrerReadResult.TransientFailure -> {
                logger.warn("install referrer transient failure code=${first.code} reason=${first.message}; retrying")
                delayRetry(retryDelayMs)
                when (val second = referrerReader.read()) {
                    is InstallReferrerReadResult.Success -> {
                        logger.info("install referrer read succeeded after retry")
                        second.data
                    }
                    else -> fallback(second)
                }
            }
            else -> fallback(first)
        }
    }

    private fun fallback(result: InstallReferrerReadResult): InstallReferrerData {
        when (result) {
            is InstallReferrerReadResult.Success -> logger.info("install referrer read succeeded")
            is InstallReferrerReadResult.TransientFailure ->
                logger.warn("install referrer transient failure code=${result.code} reason=${result.message}; using fallback install")
            is InstallReferrerReadResult.PermanentFailure ->
                logger.warn("install referrer permanent failure code=${result.code} reason=${result.message}; using fallback install")
            is InstallReferrerReadResult.Failure ->
                logger.error("install referrer read failed; using fallback install", result.throwable)
        }
        // Every path into fallback yields all-null referrer data, so the event is still sent, just
        // without referrer keys.
        return InstallReferrerData(null, null, null)
    }

    // Null referrer fields are left out of the map, while the four metadata keys are always
    // written.
    private fun installProps(referrer: InstallReferrerData, metadata: InstallMetadata): Map<String, String> =
        buildMap {
            referrer.referrerRaw?.let { put("referrer_raw", it) }
            referrer.referrerClickTsSeconds?.let { put("referrer_click_ts", it.toString()) }
            referrer.installBeginTsSeconds?.let { put("install_begin_ts", it.toString()) }
            put("os_version", metadata.osVersion)
            put("app_version", metadata.appVersion)
            put("device_model", metadata.deviceModel)
            put("locale", metadata.locale)
        }

    private companion object {
        const val DEFAULT_RETRY_DELAY_MS: Long = 1_000L
    }
}
