/*
 * Pairs a pending tool-call permission request with the options offered for it; title and tool may
 * each be null.
 */
package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList

data class PermissionRequestUiState(
    val toolCallId: String,
    val title: String?,
    /**
     * The tool-call display state matching [toolCallId], or null when none
     * is available.
     */
    val tool: ToolCallUiState?,
    val options: ImmutableList<PermissionOptionUiState>,
)
