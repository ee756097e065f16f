/*
 * Queues events in a bounded file-backed queue and sends them to the backend in HMAC-signed
 * batches. trackEvent launches a coroutine that builds an envelope on queueDispatcher and enqueues
 * it. Once pending events reach batchSize, flushAsync starts flush, which retries flushAttempt
 * with exponential backoff. Each attempt peeks a batch under flushMutex, signs and posts it, and
 * removes it only when it is accepted. The init block validates config and may start install
 * tracking, session tracking and a periodic flush loop. close refuses new events, waits a bounded
 * time for tracking work, then cancels everything and closes the transport.
 */
package com.draretor.sdk

import android.content.Context
import com.draretor.sdk.crypto.MmpHmac
import com.draretor.sdk.model.EventEnvelope
import com.draretor.sdk.model.EventNames
import com.draretor.sdk.queue.EventQueue
import com.draretor.sdk.queue.FileEventQueue
import com.draretor.sdk.storage.AndroidDeviceIdStorage
import com.draretor.sdk.storage.DeviceIdProvider
import com.draretor.sdk.transport.EventTransport
import com.draretor.sdk.transport.KtorEventTransport
import java.io.Closeable
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Default upper bound, in milliseconds, on how long close blocks waiting for queued work before
 * cancelling it.
 */
private const val CLOSE_WAIT_TIMEOUT_MS = 2_000L

/**
 * Main SDK entry point.
 *
 * Host apps create one long-lived client, track events, and call [flush] whenever the user or app
 * lifecycle wants to send queued events to the backend.
 */
public class MmpClient internal constructor(
    private val config: MmpConfig,
    private val platform: Platform,
    private val deviceIds: DeviceIdProvider,
    private val queue: EventQueue,
    private val transport: EventTransport,
    private val clock: Clock,
    internal val logger: MmpLogger,
    private val scope: CoroutineScope,
    private val queueDispatcher: CoroutineDispatcher = MmpDispatchers.queueIo,
    installStateStorage: InstallStateStorage? = null,
    installReferrerReader: InstallReferrerReader? = null,
    installMetadataProvider: InstallMetadataProvider? = null,
    sessionStateStorage: SessionStateStorage? = null,
    sessionScheduler: SessionScheduler? = null,
    sessionLifecycleRegistrar: SessionLifecycleRegistrar? = null,
    private val closeWaitTimeoutMs: Long = CLOSE_WAIT_TIMEOUT_MS,
) : Closeable {
    /**
     * Every Android-backed collaborator gets context.applicationContext, so the client never keeps
     * the given Context itself. The queue file lives at filesDir/draretor/events.jsonl, capped by
     * maxQueuedEvents and maxQueueBytes. sessionScheduler is left null, so a
     * CoroutineSessionScheduler on this scope is used. The SupervisorJob keeps one failed child
     * from cancelling the other coroutines.
     */
    public constructor(context: Context, config: MmpConfig) : this(
        config = config,
        platform = currentPlatform(),
        deviceIds = DeviceIdProvider(AndroidDeviceIdStorage(context.applicationContext)),
        queue = FileEventQueue(
            file = context.applicationContext.filesDir.resolve("draretor/events.jsonl"),
            maxEvents = config.maxQueuedEvents,
            maxBytes = config.maxQueueBytes,
        ),
        transport = KtorEventTransport(gzipRequests = config.gzipRequests),
        clock = SystemClock,
        logger = AndroidMmpLogger,
        scope = CoroutineScope(SupervisorJob() + MmpDispatchers.queueIo),
        queueDispatcher = MmpDispatchers.queueIo,
        installStateStorage = AndroidInstallStateStorage(context.applicationContext),
        installReferrerReader = AndroidInstallReferrerReader(context.applicationContext),
        installMetadataProvider = AndroidInstallMetadataProvider(context.applicationContext),
        sessionStateStorage = AndroidSessionStateStorage(context.applicationContext),
        sessionLifecycleRegistrar = AndroidSessionLifecycleRegistrar(
            context = context.applicationContext,
            logger = AndroidMmpLogger,
        ),
    )

    /**
     * Outcome of one flushAttempt: flush returns at once on Success or PermanentFailure and
     * retries only RetryableFailure.
     */
    private enum class FlushAttempt {
        Success,
        RetryableFailure,
        PermanentFailure,
    }

    /**
     * Parent of every tracking coroutine: trackEvent, trackSessionEvent and the install launch.
     * launch(trackJob) replaces the scope's job as parent, so scope.cancel alone would not stop
     * these; close cancels this job explicitly.
     */
    internal val trackJob = SupervisorJob()
    /**
     * Held by launchSessionOperation, so recovery, activity start/stop and stale-session cleanup
     * never run concurrently.
     */
    internal val sessionMutex = Mutex()
    /**
     * Allows one flushAttempt at a time across flush, flushAsync and the periodic loop, so two
     * attempts never peek and post the same batch together.
     */
    private val flushMutex = Mutex()
    /**
     * Guards the check-then-launch of flushJob in flushAsync, so at most one background flush is
     * active.
     */
    private val flushJobLock = Any()
    private var flushJob: Job? = null
    /**
     * Set only when autoSessionTracking is on; cleared in close after the bounded wait.
     */
    internal var sessionTracker: SessionTracker? = null
    private var sessionLifecycleRegistration: Cancellable? = null

    /**
     * Volatile so a close on one thread is seen by trackEvent on another; once true, trackEvent
     * drops new events with a warning.
     */
    @Volatile
    private var closing: Boolean = false

    /**
     * Each require throws IllegalArgumentException before any coroutine is launched, so a bad
     * config never starts background work.
     */
    init {
        require(config.appKey.isNotBlank()) { "appKey must not be blank" }
        require(config.sdkSecret.isNotBlank()) { "sdkSecret must not be blank" }
        require(config.endpoint.isNotBlank()) { "endpoint must not be blank" }
        require(config.batchSize > 0) { "batchSize must be positive" }
        require(config.flushIntervalMs > 0) { "flushIntervalMs must be positive" }
        require(config.maxFlushAttempts > 0) { "maxFlushAttempts must be positive" }
        require(config.maxQueuedEvents > 0) { "maxQueuedEvents must be positive" }
        require(config.maxQueueBytes > 0) { "maxQueueBytes must be positive" }
        require(config.sessionTimeoutMs > 0) { "sessionTimeoutMs must be positive" }
        require(closeWaitTimeoutMs > 0) { "closeWaitTimeoutMs must be positive" }

        // Install tracking runs only when all three install collaborators are given; the public
        // constructor supplies all three.
        if (
            installStateStorage != null &&
            installReferrerReader != null &&
            installMetadataProvider != null
        ) {
            // The install event goes straight to trackEventInternal, skipping the closing check
            // that trackEvent applies.
            val installTracker = InstallTracker(
                deviceIds = deviceIds,
                installState = installStateStorage,
                referrerReader = installReferrerReader,
                metadataProvider = installMetadataProvider,
                logger = logger,
                trackInstallEvent = { properties ->
                    trackEventInternal(EventNames.INSTALL, properties)
                },
            )
            scope.launch(trackJob) {
                MmpClientTrackFirstInstall(installTracker)()
            }
        }
        // When autoSessionTracking is on, a null sessionStateStorage fails construction through
        // requireNotNull.
        if (config.autoSessionTracking) {
            requireNotNull(sessionStateStorage) {
                "sessionStateStorage is required when autoSessionTracking is enabled"
            }
            val tracker = SessionTracker(
                sessionTimeoutMs = config.sessionTimeoutMs,
                storage = sessionStateStorage,
                clock = clock,
                scheduler = sessionScheduler ?: CoroutineSessionScheduler(scope),
                logger = logger,
                callback = MmpClientSessionCallback(this),
            )
            sessionTracker = tracker
            // Recovery of a session left open by an earlier process goes through the same mutex as
            // every later lifecycle callback.
            launchSessionOperation {
                tracker.recoverOpenSession()
            }
            // The registration is kept so close can cancel it; a null registrar means no activity
            // callbacks ever reach the tracker.
            sessionLifecycleRegistration = sessionLifecycleRegistrar?.register(
                object : SessionLifecycleObserver {
                    override fun onActivityStarted() {
                        launchSessionOperation {
                            tracker.onActivityStarted()
                        }
                    }

                    override fun onActivityStopped() {
                        launchSessionOperation {
                            tracker.onActivityStopped()
                        }
                    }
                },
            )
        } else if (sessionStateStorage != null) {
            launchSessionOperation {
                val openSession = sessionStateStorage.loadOpenSession()
                if (openSession != null) {
                    sessionStateStorage.clearOpenSession()
                    logger.warn(
                        "cleared stale open session id=${openSession.sessionId}: auto session tracking disabled",
                    )
                }
            }
        }
        if (config.autoFlush) {
            startPeriodicFlush()
        }
    }

    /**
     * Returns at once; queuing happens asynchronously under trackJob. The closing check runs on
     * the caller's thread before launching.
     */
    public fun trackEvent(
        name: String,
        props: Map<String, String> = emptyMap(),
    ) {
        if (closing) {
            logger.warn("trackEvent ignored name=$name: client is closing")
            return
        }
        scope.launch(trackJob) {
            trackEventInternal(name = name, props = props)
        }
    }

    /**
     * Returns true once the event is queued. Any exception from queuing is logged and turned into
     * false, so it never reaches the caller.
     */
    private suspend fun trackEventInternal(
        name: String,
        props: Map<String, String> = emptyMap(),
    ): Boolean =
        runCatching {
            withContext(queueDispatcher) {
                queueEventOnDispatcher(name = name, props = props)
            }
        }
            .onFailure { exception ->
                logger.error("failed to queue event name=$name", exception)
            }
            .getOrDefault(false)

    /**
     * Must run on queueDispatcher. Example: if the queue dropped 3 events since the last drain,
     * this event carries dropped_events="3". A later map pair wins, so this overrides a caller key
     * of the same name. Example: with batchSize 50, the call that brings pending to 50 starts
     * flushAsync.
     */
    private fun queueEventOnDispatcher(
        name: String,
        props: Map<String, String>,
    ): Boolean {
        val droppedEvents = queue.drainDroppedEvents()
        val eventProperties =
            if (droppedEvents > 0) {
                props + ("dropped_events" to droppedEvents.toString())
            } else {
                props
            }
        val envelope =
            buildEnvelope(
                eventId = UuidV7.generate(clock.nowMs()),
                deviceId = deviceIds.getOrCreate(),
                name = name,
                tsMs = clock.nowMs(),
                props = eventProperties,
            )

        val result = queue.enqueue(envelope)
        val pendingSize = queue.size()
        logger.info("queued event name=$name pending=${pendingSize} dropped=${result.droppedEvents}")

        if (pendingSize >= config.batchSize) {
            flushAsync()
        }
        return true
    }

    /**
     * Does nothing while an earlier launched flush is still active, so a burst of enqueues starts
     * only one flush.
     */
    public fun flushAsync() {
        synchronized(flushJobLock) {
            if (flushJob?.isActive == true) {
                logger.info("flush already in flight")
                return
            }

            flushJob = scope.launch {
                logFlushFailure { flush() }
            }
        }
    }

    /**
     * Sends at most one batch per call: Success after one batch returns true even if more events
     * remain. Example with initialRetryDelayMs 1000, maxRetryDelayMs 8000 and maxFlushAttempts 5:
     * it waits 1000, 2000, 4000 and 8000 ms between attempts, then returns false after the fifth
     * failure without waiting. It also returns false if the queue empties between attempts.
     */
    public suspend fun flush(): Boolean {
        var currentDelayMs = config.initialRetryDelayMs
        repeat(config.maxFlushAttempts) { attemptIndex ->
            when (flushAttempt()) {
                FlushAttempt.Success -> return true
                FlushAttempt.PermanentFailure -> return false
                FlushAttempt.RetryableFailure -> Unit
            }

            val pending = pendingSize()
            if (pending == 0) {
                return false
            }

            if (attemptIndex == config.maxFlushAttempts - 1) {
                logger.warn(
                    "flush attempts exhausted attempts=${config.maxFlushAttempts} pending=${pendingSize()}",
                )
                return false
            }

            logger.warn("flush failed; retrying in ${currentDelayMs}ms pending=${pendingSize()}")
            delay(currentDelayMs)
            currentDelayMs = minOf(currentDelayMs * 2, config.maxRetryDelayMs)
        }
        return false
    }

    /**
     * Attempts one flush and leaves retry scheduling to [flush] or the host application.
     */
    internal suspend fun flushOnce(): Boolean = flushAttempt() == FlushAttempt.Success

    /**
     * peek does not remove events; they are removed by sequence only after Accepted, so a failed
     * or interrupted post leaves them queued for resending. An empty queue counts as Success. The
     * mutex is held across the network post. Example: 12_345_678 ms gives timestampSeconds 12_345,
     * and the same value is both signed and sent.
     */
    private suspend fun flushAttempt(): FlushAttempt = flushMutex.withLock {
        val batch = withContext(queueDispatcher) {
            queue.peek(config.batchSize)
        }
        if (batch.isEmpty()) {
            return@withLock FlushAttempt.Success
        }

        val timestampSeconds = clock.nowMs() / 1000L
        val body = transport.encode(batch.map { it.envelope })
        val signature = MmpHmac.sign(
            secret = config.sdkSecret,
            timestampSeconds = timestampSeconds,
            body = body,
        )
        logger.info(
            "flushing events count=${batch.size} pending=${pendingSize()} gzip=${config.gzipRequests}",
        )

        val result =
            transport.post(
                endpoint = config.endpoint,
                appKey = config.appKey,
                timestampSeconds = timestampSeconds,
                signature = signature,
                body = body,
            )

        when (result) {
            is EventTransport.Result.Accepted -> {
                // The whole batch is removed on Accepted, even when result.rejected is nonzero.
                val pendingAfterFlush = withContext(queueDispatcher) {
                    queue.remove(batch.map { it.sequence })
                    queue.size()
                }
                logger.info(
                    "flushed events accepted=${result.accepted} rejected=${result.rejected} pending=$pendingAfterFlush",
                )
                FlushAttempt.Success
            }

            is EventTransport.Result.RetryableFailure -> {
                logger.warn(
                    "retryable flush failure status=${result.statusCode} error=${result.message}",
                )
                FlushAttempt.RetryableFailure
            }

            is EventTransport.Result.PermanentFailure -> {
                logger.error(
                    "permanent flush failure status=${result.statusCode} error=${result.message}",
                )
                FlushAttempt.PermanentFailure
            }
        }
    }

    /**
     * platform is added last, so it overrides any caller property named platform.
     */
    internal fun buildEnvelope(
        eventId: String,
        deviceId: String,
        name: String,
        tsMs: Long,
        props: Map<String, String>,
    ): EventEnvelope =
        EventEnvelope(
            appKey = config.appKey,
            mmpDeviceId = deviceId,
            eventId = eventId,
            name = name,
            tsMs = tsMs,
            props = props + ("platform" to platform.name),
        )

    /**
     * The first attempt happens one full interval after construction, not immediately.
     */
    private fun startPeriodicFlush() {
        scope.launch {
            while (true) {
                delay(config.flushIntervalMs)
                // The periodic loop makes a single attempt and leaves the retry to the next tick.
                // The loop runs until scope is cancelled in close, and a failed tick is only logged.
                logFlushFailure { flushOnce() }
            }
        }
    }

    /**
     * Unlike trackEvent, this has no closing check, so a session-end event raised during close can
     * still be queued.
     */
    internal fun trackSessionEvent(
        name: String,
        props: Map<String, String>,
    ) {
        scope.launch(trackJob) {
            trackEventInternal(name = name, props = props)
        }
    }

    /**
     * A failure reading the queue or encoding the batch in a launched flush is logged, so it never
     * reaches the host app's uncaught exception handler. Cancellation still ends the coroutine.
     */
    private suspend fun logFlushFailure(flush: suspend () -> Boolean) {
        try {
            flush()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            logger.error("flush failed", t)
        }
    }

    /**
     * Reads the queue size on queueDispatcher, like every other queue access here.
     */
    private suspend fun pendingSize(): Int =
        withContext(queueDispatcher) {
            queue.size()
        }

    /**
     * Runs on scope, not trackJob: it takes sessionMutex, then runs the non-suspending block on
     * queueDispatcher.
     */
    private fun launchSessionOperation(block: () -> Unit): Job =
        scope.launch {
            sessionMutex.withLock {
                withContext(queueDispatcher) {
                    MmpClientLaunchSessionOperation(block)()
                }
            }
        }

    /**
     * Order matters: closing is set first so new trackEvent calls are refused, and the lifecycle
     * registration is cancelled so no new session work arrives. runBlocking then blocks the
     * calling thread for at most closeWaitTimeoutMs, 2 s by default. Cancelling trackJob stops
     * tracking work still running after the wait. scope.cancel stops the periodic loop, flushes
     * and session operations, and the transport is closed last.
     */
    override fun close() {
        closing = true
        sessionLifecycleRegistration?.cancel()
        sessionLifecycleRegistration = null

        // withTimeoutOrNull yields null on timeout, so drained is false only when the wait ran
        // out.
        val drained = runBlocking {
            withTimeoutOrNull(closeWaitTimeoutMs) {
                // Ends the open session after pending session operations, then waits for
                // in-flight tracking work, including that session end.
                MmpClientCloseCompleted(this@MmpClient)()
            }
        } != null
        if (!drained) {
            logger.warn("close timed out waiting for queued SDK work timeoutMs=$closeWaitTimeoutMs")
        }
        sessionTracker = null
        trackJob.cancel()
        scope.cancel()
        transport.close()
    }
}
