// Stand-in for the Google Mobile Ads SDK's rewarded ad (an ad service, not served here): only the
// members the DrareTor SDK calls, and firePaidEvent, which fires a paid event as the ad SDK does.
// Compiled for the SDK, its example and tests; never packaged.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

/**
 * Instantiable here; the real class is abstract.
 */
class RewardedAd {
    var responseInfo: ResponseInfo? = null
    var onPaidEventListener: OnPaidEventListener? = null

    fun firePaidEvent(adValue: AdValue) {
        onPaidEventListener?.onPaidEvent(adValue)
    }
}
