/*
 * Merges a fixed array of diff session state flows into one flow of lists, and starts a new
 * combine each time it is collected.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

/** Combines the diff session flows into one list holding the latest state of each. */
class DiffSessionsCombineFlow(
    private val flowArray: Array<out Flow<DiffSessionUiState>>
): Flow<List<DiffSessionUiState>> {
    override suspend fun collect(
        collector: FlowCollector<List<DiffSessionUiState>>
    ) {
        // No list is emitted until every source has emitted once, and an empty array emits nothing
        // and completes.
        combine(flowArray.asIterable()) { values ->
            values.toList()
        }.collect(collector)
    }
}
