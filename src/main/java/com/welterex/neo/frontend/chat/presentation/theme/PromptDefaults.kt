/*
 * Colors the prompt's send icon with the theme's success color.
 */
package com.welterex.neo.frontend.chat.presentation.theme

import androidx.compose.ui.graphics.Color

import com.welterex.neo.ui.foundation.theme.NeoColors

object PromptDefaults {
    val SendIconForeground: Color = NeoColors.success
}
