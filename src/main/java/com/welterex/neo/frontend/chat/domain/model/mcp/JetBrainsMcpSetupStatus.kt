/*
 * Models the MCP setup lifecycle as four states, with Failed carrying the failure that ended it.
 */
package com.welterex.neo.frontend.chat.domain.model.mcp

import com.welterex.neo.failure.Failure

sealed interface JetBrainsMcpSetupStatus {
    data object Idle : JetBrainsMcpSetupStatus

    data object Running : JetBrainsMcpSetupStatus

    data object Completed : JetBrainsMcpSetupStatus

    data class Failed(val failure: Failure) : JetBrainsMcpSetupStatus
}
