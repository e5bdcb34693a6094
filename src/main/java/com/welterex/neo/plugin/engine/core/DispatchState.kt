/*
 * Holds dispatch's mutable bookkeeping in one object. turnInProgress is recomputed on every read
 * from the host-side running turn and the agent-side flag, so it stays true until both have
 * cleared.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.AgentModeId
import com.welterex.neo.plugin.engine.api.model.ConfigState
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.SessionConfig

/** Mutable dispatch state. */
internal class DispatchState {
    /**
     * Starts Alive; the other states are Closing and SessionDead.
     */
    var liveness: EngineLiveness = EngineLiveness.Alive

    /** The turn currently running on the host side, if any. */
    @Volatile var runningTurn: RunningTurn? = null

    /** True while the agent side is mid-turn. */
    @Volatile var agentTurnRunning: Boolean = false

    /** True while either a host-side turn is running or the agent side is mid-turn. */
    val turnInProgress: Boolean get() =
        runningTurn != null
            || agentTurnRunning

    /** The most recently submitted prompt. */
    var lastPrompt: Prompt? = null

    /** Set while a cancel is in flight. */
    var cancelInFlight = false

    /** Set while a retry is in flight. */
    var retryInFlight = false

    /** The user's desired model and mode selections. */
    @Volatile var desiredModel: ModelId? = null
    /**
     * Starts null, like desiredModel.
     */
    @Volatile var desiredMode: AgentModeId? = null

    /**
     * Replaced as a whole read-only map, so the volatile write exposes a complete snapshot; starts
     * empty.
     */
    @Volatile
    var configs: Map<SessionConfig, ConfigState> = emptyMap()

}
