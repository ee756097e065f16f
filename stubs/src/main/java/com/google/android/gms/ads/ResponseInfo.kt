// Stand-in for the Google Mobile Ads SDK's ResponseInfo (an ad service, not served here): only the
// members the DrareTor SDK calls. Compiled for the SDK, its example and tests; never packaged.
package com.google.android.gms.ads

class ResponseInfo(
    private val loadedAdapterResponseInfo: AdapterResponseInfo?,
) {
    fun getLoadedAdapterResponseInfo(): AdapterResponseInfo? = loadedAdapterResponseInfo
}
