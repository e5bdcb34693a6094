/*
 * Install status values held in the agent details state's install field.
 */
package com.welterex.neo.frontend.agent.presentation.state

enum class AgentInstallState {
    CHECKING,
    INSTALLED,
    NOT_CONFIGURED,
    NOT_INSTALLED,
    UNKNOWN,
    COMMAND_ONLY,
    UPDATING,
}
