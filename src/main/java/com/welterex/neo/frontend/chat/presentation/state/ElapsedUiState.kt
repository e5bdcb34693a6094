/*
 * Elapsed-time state: running from a start instant, or finished with both start and end instants.
 */
package com.welterex.neo.frontend.chat.presentation.state

sealed interface ElapsedUiState {
    val startedAtMillis: Long

    data class Running(
        override val startedAtMillis: Long,
    ) : ElapsedUiState

    data class Finished(
        override val startedAtMillis: Long,
        val finishedAtMillis: Long,
    ) : ElapsedUiState
}
