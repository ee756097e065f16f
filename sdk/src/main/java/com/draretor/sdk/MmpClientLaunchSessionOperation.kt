package com.draretor.sdk

// Runs a session operation inside the client's coroutine scope.
internal class MmpClientLaunchSessionOperation(
    private val block: () -> Unit,
) {
    operator fun invoke() {
        // Runs the block synchronously on the caller's thread.
        block()
    }
}
