package com.cyletor.model

/** The pin shapes a saved place can take. */
enum class WaypointKind { GENERIC, CAMP, VEHICLE, TRAILHEAD, WATER, ANIMAL, MEETING_POINT, HAZARD }

/** A saved place, as GPX export writes it. */
data class Waypoint(
    val id: String,
    val name: String,
    val kind: WaypointKind,
    val lat: Double,
    val lon: Double,
    val createdAt: Long,
    val folder: String?,
)
