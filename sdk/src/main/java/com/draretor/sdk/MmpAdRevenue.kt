/*
 * Hooks AdMob paid-event callbacks on banner, interstitial, rewarded and app-open ads so that each
 * paid impression becomes an ad-impression event on an MmpClient. Each ad kind has two attach
 * methods: one looks up the shared client through DrareTor.clientOrWarn, and the other takes an
 * explicit client. Both build their callback through listener, which forwards to any existing
 * listener, converts the payment through AdRevenueMapper and queues the result with the client.
 */
package com.draretor.sdk

import com.draretor.sdk.model.EventNames
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardedAd

object MmpAdRevenue {
    fun attachBanner(adView: AdView, adUnitId: String? = null, existingListener: OnPaidEventListener? = null) {
        // If no client is available, the method returns before touching the view, so the view
        // keeps whatever listener it already had.
        val client = DrareTor.clientOrWarn("attachBanner") ?: return
        attachBanner(adView = adView, client = client, adUnitId = adUnitId, existingListener = existingListener)
    }

    fun attachBanner(
        adView: AdView,
        client: MmpClient,
        adUnitId: String? = null,
        existingListener: OnPaidEventListener? = null,
    ) {
        // Only banners fall back to the view's own ad unit id when none is passed; the other ad
        // kinds require an explicit id.
        val resolvedAdUnitId = adUnitId ?: adView.adUnitId
        // Assigning here replaces any listener already on the view, so a caller that wants to keep
        // an earlier listener must pass it as existingListener.
        adView.onPaidEventListener = listener(
            client = client,
            adType = "banner",
            adUnitId = resolvedAdUnitId,
            responseInfo = { adView.responseInfo },
            existingListener = existingListener,
        )
    }

    fun attachInterstitial(ad: InterstitialAd, adUnitId: String, existingListener: OnPaidEventListener? = null) {
        val client = DrareTor.clientOrWarn("attachInterstitial") ?: return
        attachInterstitial(ad = ad, client = client, adUnitId = adUnitId, existingListener = existingListener)
    }

    fun attachInterstitial(
        ad: InterstitialAd,
        client: MmpClient,
        adUnitId: String,
        existingListener: OnPaidEventListener? = null,
    ) {
        ad.onPaidEventListener = listener(
            client = client,
            adType = "interstitial",
            adUnitId = adUnitId,
            responseInfo = { ad.responseInfo },
            existingListener = existingListener,
        )
    }

    fun attachRewarded(ad: RewardedAd, adUnitId: String, existingListener: OnPaidEventListener? = null) {
        val client = DrareTor.clientOrWarn("attachRewarded") ?: return
        attachRewarded(ad = ad, client = client, adUnitId = adUnitId, existingListener = existingListener)
    }

    fun attachRewarded(
        ad: RewardedAd,
        client: MmpClient,
        adUnitId: String,
        existingListener: OnPaidEventListener? = null,
    ) {
        ad.onPaidEventListener = listener(
            client = client,
            adType = "rewarded",
            adUnitId = adUnitId,
            responseInfo = { ad.responseInfo },
            existingListener = existingListener,
        )
    }

    fun attachAppOpen(ad: AppOpenAd, adUnitId: String, existingListener: OnPaidEventListener? = null) {
        val client = DrareTor.clientOrWarn("attachAppOpen") ?: return
        attachAppOpen(ad = ad, client = client, adUnitId = adUnitId, existingListener = existingListener)
    }

    fun attachAppOpen(
        ad: AppOpenAd,
        client: MmpClient,
        adUnitId: String,
        existingListener: OnPaidEventListener? = null,
    ) {
        ad.onPaidEventListener = listener(
            client = client,
            adType = "app_open",
            adUnitId = adUnitId,
            responseInfo = { ad.responseInfo },
            existingListener = existingListener,
        )
    }

    /**
     * responseInfo is a lambda so the loaded adapter is read when each payment fires rather than
     * at attach time.
     */
    private fun listener(
        client: MmpClient,
        adType: String,
        adUnitId: String?,
        responseInfo: () -> ResponseInfo?,
        existingListener: OnPaidEventListener?,
    ): OnPaidEventListener {
        // A null ad unit is logged as an empty string.
        client.logger.info("ad revenue listener attached type=$adType ad_unit=${adUnitId.orEmpty()}")
        // The caller's existing listener is invoked first, so it still receives the payment even
        // when the mapper rejects it below.
        return OnPaidEventListener { adValue ->
            existingListener?.onPaidEvent(adValue)
            val event = PaidAdEvent(
                valueMicros = adValue.valueMicros,
                currency = adValue.currencyCode,
                precisionType = adValue.precisionType,
                adUnitId = adUnitId,
                mediationAdapterClassName = responseInfo()?.getLoadedAdapterResponseInfo()?.adapterClassName,
            )
            // When the mapper returns null, the payment is dropped with no tracking and no log
            // line.
            val properties = AdRevenueMapper.toProps(event, client.logger) ?: return@OnPaidEventListener
            client.trackEvent(EventNames.AD_IMPRESSION, properties)
            // Precision and ad unit are taken from the mapped properties, so the log shows the
            // values that were actually queued.
            client.logger.info(
                "ad impression queued type=$adType value_micros=${event.valueMicros} currency=${event.currency} " +
                    "precision=${properties["precision"]} ad_unit=${properties["ad_unit"]}",
            )
        }
    }
}
