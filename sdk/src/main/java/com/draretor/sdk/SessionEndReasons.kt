/*
 * String constants recording why a session ended: timeout, recovery or close.
 */
package com.draretor.sdk

object SessionEndReasons {
    const val TIMEOUT = "timeout"
    const val RECOVERED = "recovered"
    const val CLOSED = "closed"
}
