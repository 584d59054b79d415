package com.cyletor.domain

/** A point on the map. */
data class LL(val lat: Double, val lon: Double)

/** A drawing shared to the group: a note and its strokes. */
data class Sketch(val note: String, val strokes: List<List<LL>>)
