package com.draretor.sdk.example

import android.app.Activity
import com.draretor.sdk.DrareTor
import com.draretor.sdk.MmpAdRevenue
import com.draretor.sdk.MmpConfig
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The example host app, run by the README's start command under Robolectric as Android's host; it
 * is not one of the tests. The endpoint is the `example.endpoint` setting, which the start command
 * points at the backend stand-in on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class DrareTorExample {
    @Test
    fun run() {
        // Sends Android log output to the console, so the SDK's logging shows while the example
        // runs.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        DrareTor.init(
            app,
            MmpConfig(
                appKey = "example-app",
                sdkSecret = "example-secret",
                endpoint = System.getProperty("example.endpoint", "http://127.0.0.1:8787"),
            ),
        )
        // setup() takes the activity through create, start and resume; stop() below ends its
        // visible span.
        val activity = Robolectric.buildActivity(Activity::class.java).setup()

        DrareTor.trackEvent("level_complete", mapOf("level" to "3", "score" to "1200"))
        val banner = AdView().apply { adUnitId = "example-banner" }
        MmpAdRevenue.attachBanner(banner)
        // 1_250 micros is 0.00125 units of the currency.
        banner.firePaidEvent(AdValue(precisionType = 3, currencyCode = "usd", valueMicros = 1_250L))
        activity.stop()

        // The flush runs in the background; the queue file empties once the backend accepts it.
        val queue = app.filesDir.resolve("draretor/events.jsonl")
        val deadline = System.currentTimeMillis() + 15_000L
        // Flushes at least once, then stops once the queue file is empty or 15 s have passed. A
        // missing file has length 0 and counts as delivered.
        do {
            DrareTor.flush()
            Thread.sleep(500L)
        } while (queue.length() > 0L && System.currentTimeMillis() < deadline)
        println("example: queue ${if (queue.length() == 0L) "delivered" else "still holds events"}")
        DrareTor.close()
    }
}
