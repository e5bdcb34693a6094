/*
 * Builds the prompt segment that holds the thinking-level selector. The composable overload reads
 * the view model's UI state and hands its thinking selector and dispatch function to the plain
 * overload. The plain overload turns the selector state into a readiness and caps the width at the
 * model pill width. It then renders the selector, turning each picked string id into a
 * SelectThinkingLevel action.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt.segment

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.prompt.PromptThinkingSelector
import com.welterex.neo.frontend.chat.presentation.state.ThinkingSelectorUiState
import com.welterex.neo.frontend.chat.presentation.theme.ModelSelectorDefaults
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId
import com.welterex.neo.ui.foundation.prompt.PromptSegment
import com.welterex.neo.ui.foundation.prompt.PromptSegmentReadiness

/** Prompt segment hosting the dispatch-wired thinking-level selector. */
@Composable
fun thinkingSegment(
    viewModel: ChatViewModel,
): PromptSegment {
    // Collecting as state recomposes this function on every new UI state, so the segment is
    // rebuilt with the current selector.
    val state by viewModel.uiState.collectAsState()
    return thinkingSegment(
        thinkingSelector = state.prompt.thinkingSelector,
        onAction = viewModel::dispatch,
    )
}

/** State-entry-free prompt segment owning the thinking selector layout. */
fun thinkingSegment(
    thinkingSelector: ThinkingSelectorUiState,
    onAction: (ChatAction) -> Unit,
): PromptSegment =
    PromptSegment(
        key = "thinking",
        readiness = when (thinkingSelector) {
            is ThinkingSelectorUiState.Catalog -> PromptSegmentReadiness.Ready
            // The when is an expression with no else branch, so every selector state must be
            // listed here; adding a new state would stop this compiling until it is mapped.
            ThinkingSelectorUiState.Loading -> PromptSegmentReadiness.Pending
            ThinkingSelectorUiState.Unavailable -> PromptSegmentReadiness.Absent
        },
        collapsedMaxWidth = ModelSelectorDefaults.PillMaxWidth,
    ) { segment ->
        val onSelect = remember(onAction) {
            { id: String ->
                onAction(ChatAction.SelectThinkingLevel(levelId = ThinkingLevelId(id)))
            }
        }
        // onSelect is remembered with onAction as its key, so the same lambda is kept across
        // recompositions until onAction changes; it wraps the raw id in ThinkingLevelId.
        PromptThinkingSelector(
            state = thinkingSelector,
            onLevelSelect = onSelect,
            segment = segment,
        )
    }
