package com.draretor.sdk

// Runs first-install tracking inside the client's coroutine scope.
internal class MmpClientTrackFirstInstall(
    private val installTracker: InstallTracker,
) {
    /**
     * Suspends until the first-install check and any tracking it triggers finish.
     */
    suspend operator fun invoke() {
        // Exceptions from the tracker reach the caller unchanged.
        installTracker.trackFirstInstallIfNeeded()
    }
}
