/*
 * Waits for a running turn's job to finish, without cancelling it.
 */
package com.welterex.neo.plugin.engine.core

/**
 * Suspends until a [RunningTurn]'s Job has fully completed.
 */
internal suspend fun RunningTurn.forceEndRunningTurnOnce() {
    job.join()
}
