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
        fun fromJson(json: JSONObject): WirePosition {
            fun doubleOrNull(key: String) = if (json.has(key)) json.getDouble(key) else null
            val battery = if (json.has("battery")) json.getInt("battery") else null
            return WirePosition(json.getDouble("lat"), json.getDouble("lon"), doubleOrNull("alt"), doubleOrNull("acc"),
                battery, doubleOrNull("heading"), doubleOrNull("speed"), json.getLong("at"), json.optBoolean("mesh"))
        }
    }
}
