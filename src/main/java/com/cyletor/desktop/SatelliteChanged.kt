package com.cyletor.desktop

/** Wire a control to mark Planner state dirty. */
internal fun satelliteChanged(planner: Planner): () -> Unit = planner::changed
