/*
 * Sequences Agent Context tab swaps: when the selection changes, the panel collapses, the shown
 * tab swaps once the collapse settles, then the panel expands again.
 */
@file:JvmName("AgentContextSwitchKt")

package com.welterex.neo.frontend.chat.presentation.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.collectAsState

import com.welterex.neo.frontend.chat.presentation.state.AgentContextTab
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel

import kotlinx.coroutines.flow.first

/** Remembers the [AgentContextSwitch] for the selected tab of the chat view model. */
@Composable
internal fun rememberAgentContextSwitch(viewModel: ChatViewModel): AgentContextSwitch {
    val selected by viewModel.agentContext.state.collectAsState()
    return rememberAgentContextSwitch(selected.selected)
}

@Composable
internal fun rememberAgentContextSwitch(selected: AgentContextTab): AgentContextSwitch {
    val acs = remember { AgentContextSwitch(selected) }
    // Keyed on the selection, so a newer selection cancels a pending swap and restarts from the
    // current animation state.
    LaunchedEffect(selected) {
        if (acs.shown == selected) {
            acs.expansion.targetState = true
            return@LaunchedEffect
        }
        acs.expansion.targetState = false
        // Waits until the collapse has settled hidden, so content never swaps while visible.
        snapshotFlow { acs.expansion.isIdle && !acs.expansion.currentState }.first { it }
        acs.shown = selected
        acs.expansion.targetState = true
    }
    return acs
}
