/*
 * Creates a prompt-editing state once per composition, seeded from the draft's segments and the
 * local mention store. It keeps two collectors running: one clears a stale dismissed completion,
 * and the other reports each changed draft.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

import com.welterex.neo.frontend.chat.presentation.component.mention.LocalMentionStore
import com.welterex.neo.plugin.engine.api.model.Prompt

private const val QUOTE_FENCE = "```"

@Composable
fun rememberPromptEditingState(
    draft: Prompt?,
    onDraftChange: (Prompt) -> Unit,
): ChatPromptState {
    val mentions = LocalMentionStore.current
    // Keyed on nothing, so a later draft argument never reseeds it, and a null draft starts empty.
    val state = remember { ChatPromptState(mentions, draft?.segments ?: emptyList()) }
    // Lets the collector below call the newest callback without restarting.
    val currentOnDraftChange by rememberUpdatedState(onDraftChange)
    // Clear the dismissed completion once the text differs from it.
    LaunchedEffect(state) {
        snapshotFlow { state.text.text.toString() }.collect { updatedText ->
            if (state.dismissedCompletionText != updatedText) {
                state.dismissedCompletionText = null
            }
        }
    }
    LaunchedEffect(state) {
        snapshotFlow { state.draft() }.collect { updated -> currentOnDraftChange(updated) }
    }
    return state
}
