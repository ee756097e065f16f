/*
 * Shared IO dispatcher that runs at most one queue task at a time.
 */
package com.draretor.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal object MmpDispatchers {
    val queueIo: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
}
