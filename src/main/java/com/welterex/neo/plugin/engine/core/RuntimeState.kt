/*
 * Models the runtime lifecycle as a closed set of states, with derived flags that sort each one
 * into working or failed.
 */
package com.welterex.neo.plugin.engine.core

/** Runtime lifecycle. */
sealed interface RuntimeState {
    /**
     * True while a turn runs or is being cancelled; the exhaustive when forces an update whenever
     * a state is added.
     */
    val isWorking: Boolean
        get() =
            when (this) {
                Busy, Cancelling -> true
                Loading, Ready, is SessionFailed -> false
            }

    val isFailure: Boolean
        get() =
            when (this) {
                is SessionFailed -> true
                Loading, Ready, Busy, Cancelling -> false
            }

    data object Loading : RuntimeState

    data object Ready : RuntimeState

    data object Busy : RuntimeState

    data object Cancelling : RuntimeState

    data class SessionFailed(
        val reason: String,
    ) : RuntimeState
}
