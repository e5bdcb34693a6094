/*
 * Immutable display state for one group of chat rows tied to a cwd path, with header text, count
 * and collapse flag.
 */
package com.welterex.neo.frontend.history.presentation.state

import java.nio.file.Path

import kotlinx.collections.immutable.ImmutableList

data class ChatHistoryGroupUiState(
    val cwd: Path,
    val name: String,
    val detail: String?,
    val chatCount: Int,
    val canStartChat: Boolean,
    val collapsed: Boolean,
    val chats: ImmutableList<ChatHistoryItemUiState>,
)
