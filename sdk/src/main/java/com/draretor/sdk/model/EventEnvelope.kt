/*
 * Holds one event record for kotlinx.serialization, mapping multi-word fields to snake_case serial
 * names.
 */
package com.draretor.sdk.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EventEnvelope(
    @SerialName("event_id") val eventId: String,
    @SerialName("app_key") val appKey: String,
    @SerialName("mmp_device_id") val mmpDeviceId: String,
    val name: String,
    @SerialName("ts_ms") val tsMs: Long,
    val props: Map<String, String> = emptyMap(),
)
