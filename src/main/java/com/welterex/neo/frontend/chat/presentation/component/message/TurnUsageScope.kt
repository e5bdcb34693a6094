/*
 * Wraps a turn's usage state in a scope so TurnUsageControl can render the usage button as an
 * extension.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable

import com.welterex.neo.frontend.chat.presentation.state.TurnUsageUiState

/** Scope exposing the turn's usage to [TurnUsageControl]. */
@Immutable
interface TurnUsageScope {
    val usage: TurnUsageUiState
}

/**
 * This factory shares the interface's name. Each call creates a new anonymous instance holding the
 * given state.
 */
fun TurnUsageScope(usage: TurnUsageUiState): TurnUsageScope =
    object : TurnUsageScope {
        override val usage = usage
    }

@Composable
fun TurnUsageScope.TurnUsageControl() {
    TurnUsageButton(usage = usage)
}
