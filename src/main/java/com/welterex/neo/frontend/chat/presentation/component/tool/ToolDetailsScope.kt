/*
 * Defines the receiver scope that detail composables such as RawToolDetails extend, giving them
 * one tool call's state.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.runtime.Immutable

import com.welterex.neo.frontend.chat.presentation.state.ToolCallUiState

/**
 * Gives tool detail content access to its tool call.
 */
@Immutable
interface ToolDetailsScope {
    val tool: ToolCallUiState
}

// Builds a ToolDetailsScope whose tool property returns the given tool call state.
internal fun ToolDetailsScope(
    tool: ToolCallUiState,
): ToolDetailsScope = object : ToolDetailsScope {
    override val tool: ToolCallUiState = tool
}
