package com.cyletor.model

/** One fix of a device, as the report policy weighs it. */
data class TrackerPosition(
    val id: String,
    val deviceId: String,
    val label: String,
    val source: PositionSource,
    val lat: Double,
    val lon: Double,
    val altitudeM: Double?,
    val accuracyM: Double?,
    val headingDeg: Double?,
    val speedMps: Double?,
    val fixMs: Long,
    val receivedMs: Long,
)
