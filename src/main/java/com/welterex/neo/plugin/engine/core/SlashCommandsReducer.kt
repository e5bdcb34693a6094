/*
 * Tracks the current slash-command list by folding engine events, starting from an empty list.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.SlashCommand

class SlashCommandsReducer : Reducer<List<SlashCommand>> {
    override val initialState: List<SlashCommand> = emptyList()

    /**
     * A SlashCommandsUpdated backend event replaces the whole list rather than merging into it;
     * every other event keeps the state, so the latest update wins.
     */
    override fun fold(
        state: List<SlashCommand>,
        event: StoredEngineEvent,
    ): List<SlashCommand> =
        when (val engineEvent = event.event) {
            is EngineEvent.FromBackend ->
                when (val backendEvent = engineEvent.event) {
                    is BackendEvent.SlashCommandsUpdated -> backendEvent.commands
                    else -> state
                }
            else -> state
        }
}
