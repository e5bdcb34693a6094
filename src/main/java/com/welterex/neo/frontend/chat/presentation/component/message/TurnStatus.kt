/*
 * Shows a turn's status below its content: an activity indicator while working, an error bar with
 * retry and stop controls, or a warning-styled quiet line with the failure reason. The error bar's
 * choices go out as ChatAction values through onAction.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.state.TurnStatusUiState
import com.welterex.neo.frontend.chat.presentation.theme.contentColumnInset
import com.welterex.neo.ui.foundation.Severity
import com.welterex.neo.ui.foundation.text.QuietLine
import com.welterex.neo.ui.foundation.text.rawText

@Composable
fun TurnStatus(
  status: TurnStatusUiState,
  onAction: (ChatAction) -> Unit,
  modifier: Modifier = Modifier,
) {
  // The error and session-failure branches share this modifier. The working indicator gets only
  // the caller's modifier, without full width, column inset or top padding.
  val contentModifier =
    modifier
      .fillMaxWidth()
      .contentColumnInset()
      .padding(top = 4.dp)

  // The retry and stop lambdas are remembered per onAction, so they keep their identity across
  // recompositions until onAction changes.
  when (status) {
    is TurnStatusUiState.Working ->
      AgentActivityIndicator(
        activity = status.activity,
        modifier = modifier,
      )

    is TurnStatusUiState.Error ->
      ErrorStatusBar(
        state = status.status,
        onRetryNow = remember(onAction) { { onAction(ChatAction.RetryNow) } },
        onStopAutoretry = remember(onAction) { { onAction(ChatAction.StopAutoretry) } },
        modifier = contentModifier,
      )

    is TurnStatusUiState.SessionFailed ->
      QuietLine(
        text = rawText(status.reason),
        severity = Severity.Warning,
        modifier = contentModifier,
      )
  }
}
