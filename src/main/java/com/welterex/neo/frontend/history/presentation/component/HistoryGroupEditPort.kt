/*
 * Lets History rows check whether a group can be edited and then rename or remove it, without the
 * row knowing how those changes are carried out.
 */
package com.welterex.neo.frontend.history.presentation.component

import com.welterex.neo.frontend.history.presentation.state.ChatHistoryGroupUiState

/**
 * Group-edit operations for History rows.
 *
 * The row component only renders inline editing affordances; the concrete mutations are
 * supplied through this interface.
 */
interface HistoryGroupEditPort {
    fun accepts(group: ChatHistoryGroupUiState): Boolean

    fun rename(
        group: ChatHistoryGroupUiState,
        name: String,
    )

    fun remove(group: ChatHistoryGroupUiState)
}
