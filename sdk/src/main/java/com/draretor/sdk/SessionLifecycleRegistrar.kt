package com.draretor.sdk

/** Registers platform lifecycle callbacks and returns a handle for cleanup. */
interface SessionLifecycleRegistrar {

    /**
     * Callers keep the returned handle and cancel it to stop receiving lifecycle callbacks.
     */
    fun register(observer: SessionLifecycleObserver): Cancellable
}
