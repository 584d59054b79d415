package com.cyletor.elevation

/**
 * Several elevation sources side by side (one per installed square). A point is asked of the
 * parts whose [Coverage] holds it, in order, until one knows it; each part opens on first use, so
 * squares nobody looks at keep no files open.
 */
class MosaicElevationService(
    private val parts: List<Pair<Coverage, () -> ElevationService>>,
) : ElevationService {
    private val open = arrayOfNulls<ElevationService>(parts.size)

    @Synchronized
    override fun elevation(lat: Double, lon: Double): Double? =
        parts.indices.filter { parts[it].first.contains(lat, lon) }.firstNotNullOfOrNull { i ->
            (open[i] ?: parts[i].second().also { open[i] = it }).elevation(lat, lon)
        }

    @Synchronized
    override fun close() {
        open.forEach { runCatching { it?.close() } }
        open.fill(null)
    }
}
