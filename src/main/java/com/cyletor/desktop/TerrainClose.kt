/*
 * Wraps one Terrain's close as a no-argument callback bound to that instance.
 */
package com.cyletor.desktop

internal fun terrainClose(terrain: Terrain): () -> Unit = terrain::close
