/*
 * Draws a translucent, outlined panel that fills its parent, with a centered title and a dimmer
 * hint line below it. Colors come from the Jewel theme, and the text takes the ambient text style
 * and content color, so it matches the surrounding UI.
 */
package com.welterex.neo.frontend.chat.presentation.component.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.frontend.chat.presentation.theme.ChatDropDefaults
import com.welterex.neo.frontend.chat.presentation.theme.ToolWindowDefaults
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/**
 * Public so UI tests can find the overlay node by this tag.
 */
const val CHAT_DROP_OVERLAY_TEST_TAG = "chatDropOverlay"

@Composable
fun ChatDropOverlay(modifier: Modifier = Modifier) {
    val colors = JewelTheme.globalColors
    val content = LocalContentColor.current
    val textStyle = LocalTextStyle.current
    val shape = ChatDropDefaults.OverlayShape
    // Padding comes before background and border, so the bottom inset stays outside the tinted
    // fill and outline. The 0.85 alpha lets the chat behind show faintly through.
    Box(
        modifier = modifier
            .fillMaxSize()
            .testTag(CHAT_DROP_OVERLAY_TEST_TAG)
            .padding(bottom = ToolWindowDefaults.ContentPadding)
            .background(colors.toolwindowBackground.copy(alpha = ChatDropDefaults.OverlayBackgroundAlpha), shape)
            .border(ToolWindowDefaults.PromptBorderWidth, colors.outlines.focused, shape),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(ChatDropDefaults.OverlayPadding),
            verticalArrangement = Arrangement.spacedBy(ChatDropDefaults.OverlayHintSpacing),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // BasicText does not read LocalContentColor, so the color is copied into the style
            // explicitly.
            BasicText(
                stringResource("prompt.drop.title"),
                style = textStyle.copy(color = content),
            )
            // Same content color at 0.65 alpha, so the hint reads as secondary to the title.
            BasicText(
                stringResource("prompt.drop.hint"),
                style = textStyle.copy(color = content.copy(alpha = ChatDropDefaults.OverlayHintAlpha)),
            )
        }
    }
}
