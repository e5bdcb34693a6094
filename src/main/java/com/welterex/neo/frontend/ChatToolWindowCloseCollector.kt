/*
 * Handles each emitted event by closing the agents route and then the agent-context route before
 * showing the chat tool window. The emitted value carries no data.
 */
package com.welterex.neo.frontend

import com.welterex.neo.frontend.navigation.CHAT_TOOL_WINDOW_ID
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.ui.foundation.navigation.NavigationController
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector that closes the agent panels and shows the chat tool window.
 */
internal class ChatToolWindowCloseCollector(
    private val navigation: NavigationController<PanelRoute>,
    private val workspace: WorkspaceContext
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Both routes are closed on every event, with no check first of whether either one is
        // open.
        navigation.close(PanelRoute.Agents)
        navigation.close(PanelRoute.AgentContext)
        workspace.ui.showToolWindow(CHAT_TOOL_WINDOW_ID)
    }
}
