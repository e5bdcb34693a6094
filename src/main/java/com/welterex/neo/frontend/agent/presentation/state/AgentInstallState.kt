/*
 * Install status values held in the agent details state's install field.
 */
package com.welterex.neo.frontend.agent.presentation.state

internal enum class AgentInstallState {
    CHECKING,
    INSTALLED,
    NOT_CONFIGURED,
    NOT_INSTALLED,
    UNKNOWN,
    COMMAND_ONLY,
    UPDATING,
}
