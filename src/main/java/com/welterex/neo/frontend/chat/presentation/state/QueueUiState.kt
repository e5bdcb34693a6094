/*
 * Holds queued message previews as an immutable list, empty by default.
 */
package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

data class QueueUiState(
    val items: ImmutableList<QueuedMessageUiState> = persistentListOf(),
) {
    companion object {
        /**
         * Shared instance of the empty queue state.
         */
        val empty: QueueUiState = QueueUiState()
    }
}
