package com.cyletor.domain

object Geo {
    /**
     * True for a finite point on the globe. Exactly 0,0 is refused: location services report it
     * when they have no fix, and nobody hikes on Null Island.
     */
    fun isValidCoordinate(lat: Double, lon: Double): Boolean =
        lat in -90.0..90.0 && lon in -180.0..180.0 && !(lat == 0.0 && lon == 0.0)
}
