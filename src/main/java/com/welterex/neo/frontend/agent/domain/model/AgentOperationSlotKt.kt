@file:JvmName("AgentOperationSlotKt")

package com.welterex.neo.frontend.agent.domain.model

import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus

/**
 * Whether this status holds the operation slot: `Running`, and also `Cancelling`, so the
 * slot stays held until the cancelled operation has stopped.
 */
val AgentOperationStatus.holdsSlot: Boolean
    get() = this is AgentOperationStatus.Running || this is AgentOperationStatus.Cancelling
