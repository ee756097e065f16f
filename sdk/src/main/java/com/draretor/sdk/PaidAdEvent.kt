package com.draretor.sdk

/**
 * Paid ad event payload.
 *
 * `valueMicros` is the ad value expressed in micros of `currency`.
 */
data class PaidAdEvent(
    val valueMicros: Long,
    val currency: String?,
    val precisionType: Int,
    val adUnitId: String?,
    val mediationAdapterClassName: String?,
)
