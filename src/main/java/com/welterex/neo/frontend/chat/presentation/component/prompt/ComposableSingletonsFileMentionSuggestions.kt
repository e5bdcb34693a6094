/*
 * Holds one shared row lambda for a suggestion list: with RowScope as receiver, it takes a
 * MentionSuggestionUiState and hands it straight to MentionSuggestionRow.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.welterex.neo.frontend.chat.presentation.state.MentionSuggestionUiState

/**
 * 文件提及建议列表的行渲染 lambda。
 */
@Suppress("TestFunctionName")
public object ComposableSingletonsFileMentionSuggestions {
    internal val mentionSuggestionRow: @Composable() RowScope.(MentionSuggestionUiState) -> Unit = { item: MentionSuggestionUiState ->
            MentionSuggestionRow(item)
        }

}
