/*
 * Provides a composable lambda that draws the localized "changes.showDiff" string with the Jewel
 * Text component, so it can be reused as the button's content.
 */
package com.welterex.neo.frontend.chat.presentation.component.diff

import androidx.compose.runtime.Composable

/**
 * Holds the "Show diff" button label as a shared composable lambda.
 */
internal object ComposableSingletonsShowDiffButton {
  internal val showDiffTooltip: @Composable () -> Unit =
      @Composable {
        org.jetbrains.jewel.ui.component.Text(text = com.welterex.neo.ui.foundation.text.stringResource("changes.showDiff"))
      }
}
