/*
 * Compile-time constant event name strings, inlined wherever they are referenced.
 */
package com.draretor.sdk.model

object EventNames {
    const val INSTALL = "install"
    const val SESSION_START = "session_start"
    const val SESSION_END = "session_end"
    const val AD_IMPRESSION = "ad_impression"
    const val IAP_PURCHASE = "iap_purchase"
}
