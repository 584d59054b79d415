package com.cyletor.elevation

/**
 * Joins copies of one terrain tile cut from neighbouring squares: each copy has data only inside
 * its own square and transparent pixels elsewhere.
 */
object DemStitch {
    /** Every pixel carries data. */
    fun complete(argb: IntArray): Boolean = argb.all { it ushr 24 != 0 }

    /** Per pixel, the first copy with data there (transparent where none has); null when there is
     *  no copy or one isn't [size]×[size]. */
    fun merge(copies: List<IntArray>, size: Int): IntArray? {
        if (copies.isEmpty() || copies.any { it.size != size * size }) return null
        return IntArray(size * size) { i -> copies.firstOrNull { it[i] ushr 24 != 0 }?.get(i) ?: 0 }
    }
}
