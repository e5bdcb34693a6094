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
