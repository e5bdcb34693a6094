/*
 * Names the two maintenance operations an agent can undergo.
 */
package com.welterex.neo.agent.maintenance.operation

enum class AgentOperationKind {
    INSTALL,
    UPDATE,
}
