/*
 * Extension on ChatProjector that suspends on the setup controller's status flow and, once setup
 * is done, hands off to onMcpSetupCompleted.
 */
package com.welterex.neo.frontend.chat.presentation.runtime

import com.welterex.neo.frontend.chat.application.mcp.JetBrainsMcpSetupController
import com.welterex.neo.frontend.chat.domain.model.mcp.JetBrainsMcpSetupStatus
import kotlinx.coroutines.flow.first

// Waits until MCP setup has completed, then notifies if the chat has not started yet.
internal suspend fun ChatProjector.awaitMcpSetup(setup: JetBrainsMcpSetupController) {
    // first suspends until a Completed value arrives, and throws NoSuchElementException if the
    // flow ends without one.
    setup.status.first { it == JetBrainsMcpSetupStatus.Completed }
    if (!mutableProjection.value.chat.isStarted) {
        onMcpSetupCompleted()
    }
}
