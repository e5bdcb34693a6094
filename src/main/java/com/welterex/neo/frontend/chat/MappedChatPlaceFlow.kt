/*
 * Wraps a nullable ChatPlace flow and drops nulls, so collectors only ever see ChatPlace values.
 */
package com.welterex.neo.frontend.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedChatPlaceFlow(
    private val source: Flow<ChatPlace?>,
) : Flow<ChatPlace> {
    /**
     * Each call collects source afresh; nothing is cached or shared.
     */
    override suspend fun collect(collector: FlowCollector<ChatPlace>) {
        // 只向下游转发非空的 ChatPlace
        source.collect { value ->
            if (value != null) {
                collector.emit(value)
            }
        }
    }
}
