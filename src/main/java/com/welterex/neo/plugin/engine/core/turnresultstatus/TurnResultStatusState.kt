package com.welterex.neo.plugin.engine.core.turnresultstatus

/**
 * [ready] is set once the followed session is ready; [status] is the turn outcome carried by the
 * last folded event, if any.
 */
internal data class TurnResultStatusState(
    internal val ready: Boolean = false,
    val status: TurnStatus? = null,
)
