/*
 * Collects ChatPlaceRequest values and shows the chat tool window through the factory's workspace
 * UI for each one, ignoring the request's content.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.navigation.CHAT_TOOL_WINDOW_ID
import kotlinx.coroutines.flow.FlowCollector

// Shows the chat tool window for every place request it receives.
internal class ToolWindowShowCollector(
    private val factory: ChatContainerFactory,
) : FlowCollector<ChatPlaceRequest> {
    override suspend fun emit(value: ChatPlaceRequest) {
        factory.ctx.ui.showToolWindow(CHAT_TOOL_WINDOW_ID)
    }
}
