/*
 * Packs the selected context tab and the possibly null chat runtime into one pair, as a suspend
 * function value, so both can be handled together.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.frontend.chat.presentation.state.AgentContextTab

internal class KeepInventoryLoadedPairFunction: suspend (AgentContextTab, ChatRuntime?) -> Pair<AgentContextTab, ChatRuntime?> {
    override suspend fun invoke(tab: AgentContextTab, runtime: ChatRuntime?): Pair<AgentContextTab, ChatRuntime?> {
        return tab to runtime
    }
}
