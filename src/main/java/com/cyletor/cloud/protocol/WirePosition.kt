package com.cyletor.cloud.protocol

import org.json.JSONObject

/** A member's position as it travels, sealed, to the group. */
data class WirePosition(
    val lat: Double,
    val lon: Double,
    val altitudeM: Double?,
    val horizontalAccuracyM: Double?,
    val batteryPercent: Int?,
    val headingDeg: Double?,
    val speedMps: Double?,
    val generatedAt: Long,
    val viaMesh: Boolean,
) {
    /** Absent values are left out of the JSON rather than written as null. */
    fun toJson(): JSONObject = JSONObject().put("lat", lat).put("lon", lon).put("alt", altitudeM)
        .put("acc", horizontalAccuracyM).put("battery", batteryPercent).put("heading", headingDeg)
        .put("speed", speedMps).put("at", generatedAt).put("mesh", viaMesh)

    companion object {
        fun fromJson(o: JSONObject): WirePosition {
            fun d(k: String) = if (o.has(k)) o.getDouble(k) else null
            return WirePosition(o.getDouble("lat"), o.getDouble("lon"), d("alt"), d("acc"),
                if (o.has("battery")) o.getInt("battery") else null, d("heading"), d("speed"),
                o.getLong("at"), o.optBoolean("mesh"))
        }
    }
}
