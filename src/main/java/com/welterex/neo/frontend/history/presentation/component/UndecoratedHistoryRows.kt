/*
 * A no-op HistoryRowDecoration: both extensions ignore their group and chat arguments and return
 * the receiving Modifier unchanged, so rows keep only the modifiers the caller applied.
 */
package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryGroupUiState
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryItemUiState

internal object UndecoratedHistoryRows : HistoryRowDecoration {
    override fun Modifier.decorateGroup(group: ChatHistoryGroupUiState): Modifier = this

    override fun Modifier.decorateChat(
        group: ChatHistoryGroupUiState,
        chat: ChatHistoryItemUiState
    ): Modifier = this
}
