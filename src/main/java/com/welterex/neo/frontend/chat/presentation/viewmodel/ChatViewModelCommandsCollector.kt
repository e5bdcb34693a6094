/*
 * Forwards only the chat's command list from each projection to the downstream collector, emitting
 * one list per projection even when the list repeats.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjection
import com.welterex.neo.plugin.engine.api.model.SlashCommand
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelCommandsCollector(
    private val downstream: FlowCollector<List<SlashCommand>>,
) : FlowCollector<ChatProjection> {
    override suspend fun emit(value: ChatProjection) = downstream.emit(value.chat.commands)
}
