/*
 * Draws the footer under a chat row: nothing at all, a blank reserved gap, or trailing copy,
 * timestamp and usage actions.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.chat.presentation.state.RowFooterUiState
import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing

@Composable
fun RowFooter(
  footer: RowFooterUiState,
  onCopyTurn: () -> Unit,
  turnUsage: (@Composable TurnUsageScope.() -> Unit)?,
  modifier: Modifier = Modifier,
) {
  when (footer) {
    RowFooterUiState.None -> Unit

    RowFooterUiState.Reserved ->
      Spacer(modifier.height(ChatSpacing.RowFooterHeight))

    is RowFooterUiState.Actions -> {
      val usage = footer.usage
      // The usage slot exists only when the state carries usage data and the caller gave a
      // turnUsage renderer. If either is null, MessageTrailingActions gets null. Otherwise the
      // renderer runs with a TurnUsageScope wrapping that usage as its receiver.
      val usageContent: (@Composable () -> Unit)? =
        if (usage != null && turnUsage != null) {
          { TurnUsageScope(usage).turnUsage() }
        } else {
          null
        }
      MessageTrailingActions(
        onCopy = onCopyTurn,
        timestamp = footer.timestamp,
        modifier = modifier,
        usageControl = usageContent,
      )
    }
  }
}
