/*
 * Bundles the chat rows, the pending permission and elicitation requests with an elicitation
 * position, the turn status and the editing state.
 */
package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/**
 * Defaults describe empty content with nothing pending and no edit.
 */
data class ChatContentUiState(
    val rows: ImmutableList<ChatRowUiState> = persistentListOf(),
    val pendingPermissions: ImmutableList<PermissionRequestUiState> = persistentListOf(),
    val pendingElicitations: ImmutableList<ElicitationRequestUiState> = persistentListOf(),
    val elicitationPosition: Int = 0,
    val elicitationsSubmittable: Boolean = false,
    val turnStatus: TurnStatusUiState? = null,
    val editAvailable: Boolean = false,
    val editing: EditingMessageUiState? = null,
)
