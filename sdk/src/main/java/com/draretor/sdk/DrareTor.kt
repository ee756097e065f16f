/*
 * Process-wide entry point that holds at most one MmpClient and forwards trackEvent and flush to
 * it. init and close swap the client under a lock, while the tracking calls read the volatile
 * field without locking. When no client is set, those calls skip with a warning. Each public call
 * wraps its body in runCatching, so failures are logged instead of thrown to the host app.
 */
package com.draretor.sdk

import android.content.Context

object DrareTor {
    private val lock = Any()
    /**
     * Written only under lock, but volatile so the lock-free read in clientOrWarn sees the latest
     * client.
     */
    @Volatile
    private var activeClient: MmpClient? = null
    @Volatile
    private var activeConfig: MmpConfig? = null
    /**
     * Logs warnings and errors when no client is available; the testing hooks replace it.
     */
    @Volatile
    private var fallbackLogger: MmpLogger = AndroidMmpLogger

    fun init(context: Context, config: MmpConfig) {
        runCatching {
            synchronized(lock) {
                val current = activeClient
                // A repeat init with a config equal by == keeps the current client; the context is
                // not part of that comparison.
                if (current != null && activeConfig == config) {
                    current.logger.info("DrareTor init ignored: already initialized with same config")
                    return
                }

                // The replacement is built before the old client is closed, so if construction
                // throws, runCatching logs it and the previous client stays active.
                val replacement = MmpClient(context.applicationContext, config)
                if (current != null) {
                    current.logger.warn("DrareTor reinitializing with a new config; closing previous client")
                    current.close()
                }

                activeClient = replacement
                activeConfig = config
                replacement.logger.info("DrareTor initialized")
            }
        }.onFailure { error ->
            AndroidMmpLogger.error("DrareTor init failed", error)
        }
    }

    fun trackEvent(name: String, props: Map<String, String> = emptyMap()) {
        runCatching {
            // With no client this is a logged no-op rather than a queued event.
            clientOrWarn("trackEvent")?.trackEvent(name, props)
        }.onFailure { error ->
            fallbackLogger.error("DrareTor trackEvent failed", error)
        }
    }

    fun flush() {
        runCatching {
            clientOrWarn("flush")?.flushAsync()
        }.onFailure { error ->
            fallbackLogger.error("DrareTor flush failed", error)
        }
    }

    fun close() {
        runCatching {
            synchronized(lock) {
                val current = activeClient
                if (current == null) {
                    fallbackLogger.warn("DrareTor close ignored: SDK is not initialized")
                    return
                }

                // Fields are cleared first so concurrent callers stop reaching the client while
                // its close runs.
                activeClient = null
                activeConfig = null
                current.close()
                current.logger.info("DrareTor closed")
            }
        }.onFailure { error ->
            fallbackLogger.error("DrareTor close failed", error)
        }
    }

    internal fun clientOrWarn(operation: String): MmpClient? {
        // Reading the field once keeps the null check and the returned client consistent even if
        // another thread swaps it.
        val current = activeClient
        if (current == null) {
            fallbackLogger.warn("DrareTor $operation ignored: SDK is not initialized")
        }
        return current
    }

    /**
     * Unlike init, this closes any existing client even for a matching config, replaces the
     * fallback logger and lets exceptions propagate.
     */
    internal fun installForTesting(client: MmpClient, config: MmpConfig, logger: MmpLogger) {
        synchronized(lock) {
            activeClient?.close()
            activeClient = client
            activeConfig = config
            fallbackLogger = logger
        }
    }

    internal fun resetForTesting(logger: MmpLogger = AndroidMmpLogger) {
        synchronized(lock) {
            activeClient?.close()
            activeClient = null
            activeConfig = null
            fallbackLogger = logger
        }
    }
}
