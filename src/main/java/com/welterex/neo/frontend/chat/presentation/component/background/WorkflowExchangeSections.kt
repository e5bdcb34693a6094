/*
 * Renders the input and output of a background workflow exchange as chat rows: the input as a user
 * message, and the output as nothing, an error line or an assistant-style markdown message,
 * depending on the output state. Every user action goes back to the caller through `onAction` as a
 * `ChatAction`.
 */
package com.welterex.neo.frontend.chat.presentation.component.background

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.message.AssistantMessage
import com.welterex.neo.frontend.chat.presentation.component.message.UserMessage
import com.welterex.neo.frontend.chat.presentation.state.ChatRowUiState
import com.welterex.neo.frontend.chat.presentation.state.ExchangeOutputUiState
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.text.QuietLine
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource

@Composable
internal fun WorkflowInputMessage(
    row: ChatRowUiState.UserMessage,
    onAction: (ChatAction) -> Unit,
) {
    Box(modifier = Modifier.fillMaxWidth().testTag("chat-background-tasks-workflow-input")) {
        // Copy, copy-turn and edit all dispatch a copy of the row text.
        UserMessage(
            row = row,
            onCopyMessage = { onAction(ChatAction.CopyMessage(row.text)) },
            onCopyTurn = { onAction(ChatAction.CopyMessage(row.text)) },
            onEdit = { onAction(ChatAction.CopyMessage(row.text)) },
        )
    }
}

@Composable
internal fun WorkflowOutputMessage(
    itemId: String,
    output: ExchangeOutputUiState,
    onAction: (ChatAction) -> Unit,
) {
    val modifier = Modifier.fillMaxWidth().testTag("chat-background-tasks-workflow-output")
    when (output) {
        // A pending output draws nothing until a final state arrives.
        ExchangeOutputUiState.Pending -> Unit
        is ExchangeOutputUiState.Failed -> {
            // A failure with no reason falls back to a localized generic message.
            val message = output.reason?.let(::rawText)
                ?: stringResource("workflow.output.failedWithoutOutput")
            QuietLine(message, severity = Severity.Error, modifier = modifier)
        }
        is ExchangeOutputUiState.Markdown -> {
            val text = output.text
            // Blank output draws nothing; returning here also skips the truncation note.
            if (text.isBlank()) return
            val displayText = buildString {
                append(text)
                // When the output was cut off, a note naming the file path follows after a blank
                // line, wrapped in underscores as markdown italics.
                output.truncatedToFile?.let { path ->
                    append("\n\n_")
                    append(stringResource("workflow.output.truncated", path))
                    append("_")
                }
            }
            Box(modifier = modifier) {
                // The row id is derived from the item, so item "abc" yields "abc/output". The copy
                // action copies `displayText`, which includes any truncation note.
                AssistantMessage(
                    row = ChatRowUiState.AssistantMessage.ofText(
                        key = "$itemId/output",
                        text = rawText(displayText),
                        timestamp = "",
                        isStreaming = false,
                    ),
                    onCopyTurn = { onAction(ChatAction.CopyMessage(displayText)) },
                )
            }
        }
    }
}
