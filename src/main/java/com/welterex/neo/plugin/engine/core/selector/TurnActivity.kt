/*
 * Closed set of turn states returned by turnActivity; Idle covers every non-busy runtime except
 * Cancelling.
 */
package com.welterex.neo.plugin.engine.core.selector

/**
 * What the running turn is doing, derived from the projected chat elements and the
 * runtime state.
 */
sealed interface TurnActivity {
    data object Idle : TurnActivity
    data object Streaming : TurnActivity
    data object AwaitingResponse : TurnActivity
    data object RunningTool : TurnActivity
    data object Cancelling : TurnActivity
}
