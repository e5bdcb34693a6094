/*
 * Merges an array of nullable ChatId flows into one flow holding the set of ids currently present.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.plugin.engine.core.ChatId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

class WatchedChatsCombineFlow(
    private val flowArray: Array<Flow<ChatId?>>,
) : Flow<Set<ChatId>> {
    override suspend fun collect(collector: FlowCollector<Set<ChatId>>) {
        // Emits only after every flow has emitted once; for example, latest values [a, null, a]
        // yield {a}.
        combine(*flowArray) { watched: Array<ChatId?> ->
            watched.filterNotNull().toSet()
        }.collect(collector)
    }
}
