/*
 * Serializable batch result holding accepted and rejected counts; a missing rejected field decodes
 * as zero.
 */
package com.draretor.sdk.model

import kotlinx.serialization.Serializable

@Serializable
internal data class EventBatchResponse(
    val accepted: Int,
    val rejected: Int = 0,
)
