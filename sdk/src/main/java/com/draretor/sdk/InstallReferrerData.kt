/*
 * Raw referrer string with click and install-begin times in seconds, each possibly absent.
 */
package com.draretor.sdk

data class InstallReferrerData(
    val referrerRaw: String?,
    val referrerClickTsSeconds: Long?,
    val installBeginTsSeconds: Long?
)
