package com.welterex.neo.frontend.chat.presentation.ui

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.welterex.neo.frontend.chat.presentation.state.AgentContextTab

/**
 * UI state that sequences tab swaps in the Agent Context panel: the panel collapses
 * before the tab content swaps and expands again once the new tab is shown.
 *
 * [shown] lags the agent context state's selected tab.
 */
@Stable
internal class AgentContextSwitch(initial: AgentContextTab) {
    /** Collapses the tab's composable and expands it again. Starts fully expanded. */
    val expansion = MutableTransitionState(true)

    /** Tab whose UI is rendered. Lags behind the switch while the panel collapses. */
    var shown by mutableStateOf(initial)
}
