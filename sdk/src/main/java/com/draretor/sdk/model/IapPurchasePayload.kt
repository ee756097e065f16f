package com.draretor.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Payload describing an in-app purchase.
 */
@Serializable
internal data class IapPurchasePayload(
    @SerialName("value_micros") val valueMicros: Long,
    val currency: String,
    val sku: String? = null,
    @SerialName("order_id") val orderId: String? = null,
    @SerialName("purchase_token") val purchaseToken: String? = null,
)
