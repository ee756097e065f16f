/*
 * Checks how AdRevenueMapper.toProps turns a PaidAdEvent into props and when it returns null
 * instead.
 */
package com.draretor.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AdRevenueMapperTest {
    private val logger = RecordingLogger()

    /**
     * The defaults form a valid event; the " usd" currency is expected back as "USD", so the
     * mapper trims and uppercases it.
     */
    private fun event(valueMicros: Long = 1_000L, currency: String? = " usd", adUnitId: String? = "unit", network: String? = null) =
        PaidAdEvent(valueMicros = valueMicros, currency = currency, precisionType = 1, adUnitId = adUnitId, mediationAdapterClassName = network)

    @Test
    fun validEventMapsWithOptionalNetwork() {
        val expected = mapOf("value_micros" to "1000", "currency" to "USD", "precision" to "ESTIMATED", "ad_unit" to "unit")
        assertEquals(expected, AdRevenueMapper.toProps(event(network = " "), logger))
        assertEquals(expected + ("mediation_network" to "Adapter"), AdRevenueMapper.toProps(event(network = "Adapter"), logger))
        // Precision codes 1 to 3 have names; 0 and the out-of-range 4 both map to UNKNOWN.
        assertEquals(listOf("UNKNOWN", "ESTIMATED", "PUBLISHER_PROVIDED", "PRECISE", "UNKNOWN"), (0..4).map(AdRevenueMapper::precision))
    }

    @Test
    fun invalidValueCurrencyOrAdUnitIsSkippedWithWarning() {
        assertNull(AdRevenueMapper.toProps(event(valueMicros = 0L), logger))
        assertNull(AdRevenueMapper.toProps(event(currency = " "), logger))
        assertNull(AdRevenueMapper.toProps(event(adUnitId = null), logger))
        // JUnit builds a new instance per test, so this count covers only this test's three skips.
        assertEquals(3, logger.messages.count { it.startsWith("skipping ad impression") })
    }
}
