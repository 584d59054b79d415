package com.cyletor.desktop

/** Wire a control to mark Planner state dirty. */
internal fun fieldChanged(planner: Planner): () -> Unit = planner::changed

/** Wire a control to mark Planner state dirty. */
internal fun fieldChanged2(planner: Planner): () -> Unit = planner::changed
