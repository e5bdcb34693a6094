package com.welterex.neo.plugin.engine.core.turnresultstatus

/** Phase of a turn that is being retried after an [EngineEvent.TurnRetried] signal. */
internal sealed interface RetryTurnPhase {

    /** A retry has been signalled for the turn. */
    data object AttemptStarted : RetryTurnPhase

    /** The first event after [AttemptStarted] has arrived. */
    data object AttemptWorking : RetryTurnPhase
}
