/*
 * Models every kind of row a chat list can show as one sealed hierarchy, so a `when` over
 * ChatRowUiState must handle each case. Every row carries a key and a footer that defaults to
 * RowFooterUiState.None. Message rows keep their content as immutable segment lists and derive
 * plain text on demand. Subagent, workflow and image rows wrap their own state objects, and tool
 * groups derive their tool list and permission status from their items.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.plugin.engine.api.model.AssistantSegment
import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.api.model.PromptSegment
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

sealed interface ChatRowUiState {
    val key: String
    val footer: RowFooterUiState

    data class UserMessage(
        override val key: String,
        val timestamp: String,
        val segments: ImmutableList<PromptSegment>,
        override val footer: RowFooterUiState = RowFooterUiState.None,
    ) : ChatRowUiState {
        /**
         * Recomputed on each read by joining every segment's text with no separator, so segments
         * "Hi" and " there" give "Hi there", and an empty list gives an empty string.
         */
        val text: String
            get() = segments.joinToString(separator = "") { segment ->
                segment.text
            }
    }

    data class AssistantMessage(
        override val key: String,
        val segments: ImmutableList<AssistantSegment>,
        val timestamp: String,
        val isStreaming: Boolean,
        override val footer: RowFooterUiState = RowFooterUiState.None,
    ) : ChatRowUiState {
        /**
         * Only Text segments contribute, so any other segment kinds are left out of this string,
         * and a message with none yields an empty string.
         */
        val text: String
            get() = segments
                .filterIsInstance<AssistantSegment.Text>()
                .joinToString(separator = "") { segment ->
                    segment.text
                }

        companion object {
            /**
             * Wraps one string as a single Text segment, so text returns that same string
             * unchanged.
             */
            fun ofText(
                key: String,
                text: String,
                timestamp: String,
                isStreaming: Boolean,
                footer: RowFooterUiState = RowFooterUiState.None,
            ): AssistantMessage {
                return AssistantMessage(
                    key = key,
                    segments = persistentListOf(AssistantSegment.Text(text = text)),
                    timestamp = timestamp,
                    isStreaming = isStreaming,
                    footer = footer,
                )
            }
        }
    }

    data class SubagentRun(
        override val key: String,
        val run: SubagentRunUiState,
        override val footer: RowFooterUiState = RowFooterUiState.None,
    ) : ChatRowUiState

    data class WorkflowRun(
        override val key: String,
        val run: WorkflowRunUiState,
        override val footer: RowFooterUiState = RowFooterUiState.None,
    ) : ChatRowUiState

    data class ToolImages(
        override val key: String,
        val images: ImmutableList<ImageSource>,
        override val footer: RowFooterUiState = RowFooterUiState.None,
    ) : ChatRowUiState

    data class ToolGroup(
        override val key: String,
        val items: ImmutableList<ToolRunItemUiState>,
        override val footer: RowFooterUiState = RowFooterUiState.None,
    ) : ChatRowUiState {
        /**
         * Flattens each item's tools in item order; an empty items list gives an empty list.
         */
        val tools: List<ToolCallUiState>
            get() = items.flatMap { item -> item.tools }

        /**
         * True if at least one item has a pending permission; false when items is empty.
         */
        val hasPendingPermission: Boolean
            get() = items.any { item -> item.hasPendingPermission }
    }
}
