/*
 * Whether a turn attempt is in progress, with its start and model.
 */
package com.welterex.neo.plugin.engine.core.turnusage

import kotlin.time.Instant

sealed interface TurnAttemptStatus {
    data object Idle : TurnAttemptStatus
    data class Running(val start: Instant, val modelName: String?) : TurnAttemptStatus
}
