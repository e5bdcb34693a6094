/*
 * Holds one shared composable lambda that shows the Brave mode description from a localized string
 * key, with the Text capped at three lines.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.Composable
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Text

/**
 * Brave 模式的说明文案，最多显示三行。
 */
@Suppress("TestFunctionName")
public object ComposableSingletonsPromptModeSelector {
    internal val braveModeDescription: @Composable() () -> Unit = {
                Text(stringResource("prompt.mode.braveDescription"), maxLines = 3)
            }

}
