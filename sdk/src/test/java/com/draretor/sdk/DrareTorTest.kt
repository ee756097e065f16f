/*
 * Robolectric tests of the DrareTor singleton: when init keeps or replaces its client, how a bad
 * config is reported, and how paid ad events are hooked without losing the host's listener. Each
 * test ends with resetForTesting so the singleton carries no state into the next one.
 */
package com.draretor.sdk

import android.app.Application
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.interstitial.InterstitialAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DrareTorTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        DrareTor.resetForTesting()
    }

    @Test
    fun initTracksThroughLiveClientKeepsItForSameConfigAndReplacesItForNewOne() {
        DrareTor.init(app, testConfig())
        val client = DrareTor.clientOrWarn("test")
        // A second init with an equal config keeps the existing client.
        DrareTor.init(app, testConfig())
        assertSame(client, DrareTor.clientOrWarn("test"))

        DrareTor.trackEvent("level_up", mapOf("level" to "2"))
        // Polls the queue file until the event shows up there.
        val event = awaitEvents(app) { events -> events.any { it.name == "level_up" } }.single { it.name == "level_up" }
        DrareTor.close()

        // The SDK adds platform=android to the props.
        assertEquals(mapOf("level" to "2", "platform" to "android"), event.props)
        assertEquals("app-key", event.appKey)
        // Index 14 of a UUID string is its version digit, so event ids are version 7.
        assertEquals('7', event.eventId[14])

        DrareTor.init(app, testConfig())
        val first = DrareTor.clientOrWarn("test")
        // A different sessionTimeoutMs makes a different config, so init builds a new client.
        DrareTor.init(app, testConfig(sessionTimeoutMs = 1_000L))
        assertNotSame(first, DrareTor.clientOrWarn("test"))
    }

    @Test
    fun blankAppKeyIsLoggedAndLeavesNoClient() {
        DrareTor.init(app, testConfig().copy(appKey = " "))

        assertNull(DrareTor.clientOrWarn("test"))
        // Init reports a blank key by logging the exception under the DrareTor tag rather than
        // throwing.
        assertTrue(ShadowLog.getLogsForTag("DrareTor").any { it.msg == "DrareTor init failed" && it.throwable.message == "appKey must not be blank" })
    }

    @Test
    fun paidBannerEventBecomesAdImpressionAndKeepsExistingListener() {
        val interstitial = InterstitialAd()
        val hostListener = OnPaidEventListener { }
        interstitial.onPaidEventListener = hostListener
        // Attached before init; the interstitial's listener stays the host's own object.
        MmpAdRevenue.attachInterstitial(interstitial, "interstitial-unit")
        assertSame(hostListener, interstitial.onPaidEventListener)

        DrareTor.init(app, testConfig())
        var hostCalls = 0
        val banner = AdView().apply {
            adUnitId = "banner-unit"
            responseInfo = ResponseInfo(AdapterResponseInfo("com.example.MediationAdapter"))
        }
        MmpAdRevenue.attachBanner(banner, existingListener = { hostCalls++ })
        // Precision 3 and "usd" appear below as PRECISE and USD, and the adapter class name
        // becomes mediation_network.
        banner.firePaidEvent(AdValue(precisionType = 3, currencyCode = "usd", valueMicros = 1_500L))
        val events = awaitEvents(app) { events -> events.any { it.name == "ad_impression" } }
        DrareTor.close()

        // The host listener passed in still runs once alongside the SDK's handling.
        assertEquals(1, hostCalls)
        val expected = mapOf(
            "value_micros" to "1500",
            "currency" to "USD",
            "precision" to "PRECISE",
            "ad_unit" to "banner-unit",
            "mediation_network" to "com.example.MediationAdapter",
            "platform" to "android",
        )
        assertEquals(expected, events.single { it.name == "ad_impression" }.props)
    }
}
