/*
 * Holds a turn's coroutine job with its pending interruption and cancel flag.
 */
package com.welterex.neo.plugin.engine.core

import kotlinx.coroutines.Job

internal class RunningTurn(
    val job: Job,
) {
    var interruption: TurnInterruption? = null
    var cancelPending = false
}
