package com.cyletor.desktop

/** Wire a control to mark Planner state dirty. */
internal fun connectChanged(planner: Planner): () -> Unit = planner::changed
