package com.cyletor.domain

import kotlin.math.ceil
import kotlin.math.floor

/**
 * One map square: a fixed [SIZE]-degree cell of latitude/longitude, the unit the relay builds,
 * the app installs and satellite imagery is saved by. `x` counts from 180°W, `y` from 90°S, so
 * ids stay within `c<0..719>_<0..359>`.
 */
data class Tile(val x: Int, val y: Int) {
    val id get() = "c${x}_$y"
    val west get() = x * SIZE - 180
    val east get() = west + SIZE
    val south get() = y * SIZE - 90
    val north get() = south + SIZE
    /** The relay builds squares inside the Web Mercator band only (±85°). */
    val buildable get() = south >= -85 && north <= 85

    companion object {
        const val SIZE = 0.5
        private const val COLS = 720
        private const val ROWS = 360
        private val ID = Regex("c(\\d{1,4})_(\\d{1,4})")

        fun parse(id: String): Tile? = ID.matchEntire(id)?.let { m ->
            val (x, y) = m.destructured
            Tile(x.toInt(), y.toInt()).takeIf { it.x < COLS && it.y < ROWS }
        }

        /** The squares touching the bounds (an edge alone doesn't count), or none when more than [max]. */
        fun inBounds(west: Double, south: Double, east: Double, north: Double, max: Int): List<Tile> {
            fun lo(v: Double, n: Int) = floor(v / SIZE).toInt().coerceIn(0, n - 1)
            fun hi(v: Double, n: Int, from: Int) = (ceil(v / SIZE).toInt() - 1).coerceIn(from, n - 1)
            val x0 = lo(west + 180, COLS); val y0 = lo(south + 90, ROWS)
            val x1 = hi(east + 180, COLS, x0); val y1 = hi(north + 90, ROWS, y0)
            if ((x1 - x0 + 1).toLong() * (y1 - y0 + 1) > max) return emptyList()
            return (y0..y1).flatMap { y -> (x0..x1).map { x -> Tile(x, y) } }
        }
    }
}
