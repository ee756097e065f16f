package com.draretor.sdk

// Forwards session events to the client.
internal class MmpClientSessionCallback(
    private val receiver: MmpClient,
) : (String, Map<String, String>) -> Unit {
    /**
     * Has the callback type SessionTracker takes, so it can be passed in directly.
     */
    override fun invoke(event: String, properties: Map<String, String>) {
        // Session events go through the client's session path, not through plain trackEvent.
        receiver.trackSessionEvent(event, properties)
    }
}
