/*
 * Reacts to each emitted show event by first asking the workspace UI to show the chat tool window.
 * It then checks the chat-shown lambda and routes navigation to the agents panel only if that
 * check passes.
 */
package com.welterex.neo.frontend

import com.welterex.neo.frontend.navigation.CHAT_TOOL_WINDOW_ID
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.ui.foundation.navigation.NavigationController
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for chat-window show events; opens the agents panel if the chat is already shown.
 */
internal class ChatToolWindowShowCollector(
    private val workspace: WorkspaceContext,
    private val chatShown: () -> Boolean,
    private val navigation: NavigationController<PanelRoute>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        workspace.ui.showToolWindow(CHAT_TOOL_WINDOW_ID)

        // Evaluated again on every event, after the tool window request, rather than captured once
        // at construction.
        if (chatShown()) {
            navigation.open(PanelRoute.Agents)
        }
    }
}
