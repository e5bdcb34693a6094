/*
 * Maps a stream of chat projections to the slash command list each one carries; every collection
 * restarts the upstream and routes each value through ChatViewModelCommandsCollector.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatProjection
import com.welterex.neo.plugin.engine.api.model.SlashCommand
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ChatViewModelCommandsFlow(
    private val upstream: Flow<ChatProjection>,
) : Flow<List<SlashCommand>> {
    override suspend fun collect(collector: FlowCollector<List<SlashCommand>>) = upstream.collect(ChatViewModelCommandsCollector(collector))
}
