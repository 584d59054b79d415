package com.cyletor.desktop

/** Wire a control to mark Planner state dirty. */
internal fun libraryChanged(planner: Planner): () -> Unit = planner::changed
