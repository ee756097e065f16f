/*
 * Bridges Android activity lifecycle callbacks to a SessionLifecycleObserver and hands back a
 * Cancellable that removes them again. When the application context is not an Application, it only
 * logs a warning and returns a handle whose cancel does nothing, so callers can cancel either kind
 * of handle the same way.
 */
package com.draretor.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

internal class AndroidSessionLifecycleRegistrar(
    private val context: Context,
    private val logger: MmpLogger,
) : SessionLifecycleRegistrar {
    /**
     * Only activity start and stop reach the observer; the handle unregisters the callbacks.
     */
    override fun register(observer: SessionLifecycleObserver): Cancellable {
        val application = context.applicationContext as? Application
        if (application == null) {
            logger.warn("session tracking inactive: no Application to observe")
            return object : Cancellable {
                override fun cancel() = Unit
            }
        }
        // The interface requires every callback; all but start and stop are no-ops.
        val callbacks = object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) = observer.onActivityStarted()

            override fun onActivityStopped(activity: Activity) = observer.onActivityStopped()

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

            override fun onActivityResumed(activity: Activity) = Unit

            override fun onActivityPaused(activity: Activity) = Unit

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

            override fun onActivityDestroyed(activity: Activity) = Unit
        }
        application.registerActivityLifecycleCallbacks(callbacks)
        return object : Cancellable {
            override fun cancel() {
                // Removes the same callbacks instance registered above, so each handle undoes only
                // its own registration.
                application.unregisterActivityLifecycleCallbacks(callbacks)
            }
        }
    }
}
