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

        fun parse(id: String): Tile? = ID.matchEntire(id)?.let { match ->
            val (x, y) = match.destructured
            Tile(x.toInt(), y.toInt()).takeIf { it.x < COLS && it.y < ROWS }
        }

        /** The squares touching the bounds (an edge alone doesn't count), or none when more than [max]. */
        fun inBounds(west: Double, south: Double, east: Double, north: Double, max: Int): List<Tile> {
            // Both count degrees from the grid's west or south edge. An east or north bound lying on a
            // cell line doesn't reach into the cell beyond it.
            fun firstCell(degrees: Double, count: Int) = floor(degrees / SIZE).toInt().coerceIn(0, count - 1)
            fun lastCell(degrees: Double, count: Int, first: Int) =
                (ceil(degrees / SIZE).toInt() - 1).coerceIn(first, count - 1)
            val firstColumn = firstCell(west + 180, COLS)
            val firstRow = firstCell(south + 90, ROWS)
            val lastColumn = lastCell(east + 180, COLS, firstColumn)
            val lastRow = lastCell(north + 90, ROWS, firstRow)
            if ((lastColumn - firstColumn + 1).toLong() * (lastRow - firstRow + 1) > max) return emptyList()
            return (firstRow..lastRow).flatMap { y -> (firstColumn..lastColumn).map { x -> Tile(x, y) } }
        }
    }
}
