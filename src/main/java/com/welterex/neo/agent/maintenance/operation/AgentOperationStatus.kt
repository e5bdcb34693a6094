/*
 * Models maintenance state as a sealed hierarchy: Idle holds no operation, and every other state
 * is an Operation tagged with its OperationId.
 */
package com.welterex.neo.agent.maintenance.operation

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentUpdateOutcome
import com.welterex.neo.failure.Failure

sealed interface AgentOperationStatus {
    data object Idle : AgentOperationStatus

    /**
     * Having id on this shared parent lets callers read it from any non-Idle state without
     * matching each variant.
     */
    sealed interface Operation : AgentOperationStatus {
        val id: OperationId
    }

    /**
     * progress is optional free text and defaults to null.
     */
    data class Running(
        override val id: OperationId,
        val kind: AgentOperationKind,
        val progress: String? = null,
    ) : Operation

    data class Cancelling(
        override val id: OperationId,
        val kind: AgentOperationKind,
    ) : Operation

    /**
     * Unlike the other states, Installed and Updated hold no kind; their result types tell which
     * operation finished.
     */
    data class Installed(
        override val id: OperationId,
        val installation: AgentInstallation.Installed,
    ) : Operation

    data class Updated(
        override val id: OperationId,
        val outcome: AgentUpdateOutcome,
    ) : Operation

    data class Cancelled(
        override val id: OperationId,
        val kind: AgentOperationKind,
    ) : Operation

    data class Failed(
        override val id: OperationId,
        val kind: AgentOperationKind,
        val failure: Failure,
    ) : Operation
}
