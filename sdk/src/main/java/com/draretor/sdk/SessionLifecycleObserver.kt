package com.draretor.sdk

/** Platform lifecycle callbacks used by the common session manager. */
interface SessionLifecycleObserver {

    /**
     * Called when an activity becomes visible, so the manager can resume or open a session.
     */
    fun onActivityStarted()

    fun onActivityStopped()
}
