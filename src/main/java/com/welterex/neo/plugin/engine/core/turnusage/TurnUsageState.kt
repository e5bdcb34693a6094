/*
 * Usage keyed by user-message sequence, plus the open user turn and current attempt.
 */
package com.welterex.neo.plugin.engine.core.turnusage

import kotlinx.collections.immutable.PersistentMap

data class TurnUsageState(
    val byUserTurn: PersistentMap<Long, TurnUsage>,
    internal val userTurnStartSequence: Long?,
    internal val attempt: TurnAttemptStatus,
)
