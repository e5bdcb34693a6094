/*
 * Outcome of a turn: success, cancellation, or failure carrying its cause.
 */
package com.welterex.neo.plugin.engine.core.turnresultstatus

import com.welterex.neo.failure.Failure

sealed interface TurnStatus {
    data object Succeeded : TurnStatus
    data object Cancelled : TurnStatus
    data class Failed(val failure: Failure) : TurnStatus
}
