/*
 * Turns a paid ad event into the string properties of an ad-impression record. It returns null and
 * logs a warning when the value, currency or ad unit is unusable. toProps checks these fields in
 * order and stops at the first failure, and precision maps the numeric precision code to its
 * label.
 */
package com.draretor.sdk

import java.util.Locale

internal object AdRevenueMapper {
    private const val PRECISION_UNKNOWN = 0
    private const val PRECISION_ESTIMATED = 1
    private const val PRECISION_PUBLISHER_PROVIDED = 2
    private const val PRECISION_PRECISE = 3

    fun toProps(
        input: PaidAdEvent,
        logger: MmpLogger,
    ): Map<String, String>? {
        // Zero and negative amounts are both rejected, so no record is built for them.
        if (input.valueMicros <= 0L) {
            logger.warn("skipping ad impression: invalid value_micros=${input.valueMicros}")
            return null
        }

        // Trimming and upper-casing with the root locale turns " usd " into "USD" whatever the
        // device locale is.
        val currency = input.currency?.trim()?.uppercase(Locale.ROOT)
        if (currency.isNullOrBlank()) {
            logger.warn("skipping ad impression: missing currency")
            return null
        }

        val adUnit = input.adUnitId?.trim()
        if (adUnit.isNullOrBlank()) {
            logger.warn("skipping ad impression: missing ad_unit")
            return null
        }

        val props = mutableMapOf(
            "value_micros" to input.valueMicros.toString(),
            "currency" to currency,
            "precision" to precision(input.precisionType),
            "ad_unit" to adUnit,
        )

        val network = input.mediationAdapterClassName?.trim()
        if (!network.isNullOrBlank()) {
            props["mediation_network"] = network
        }

        return props
    }

    fun precision(precisionType: Int): String = when (precisionType) {
        PRECISION_UNKNOWN -> "UNKNOWN"
        PRECISION_ESTIMATED -> "ESTIMATED"
        PRECISION_PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
        PRECISION_PRECISE -> "PRECISE"
        else -> "UNKNOWN"
    }
}
