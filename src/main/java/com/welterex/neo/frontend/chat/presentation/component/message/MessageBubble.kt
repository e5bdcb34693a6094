/*
 * The rounded surface a chat message sits on: the given background in the shared bubble shape,
 * padded by the bubble padding, with its content stacked and aligned as asked.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing

@Composable
internal fun MessageBubble(
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment.Horizontal = Alignment.Start,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier
            .background(backgroundColor, ChatSpacing.MessageBubbleShape)
            .padding(ChatSpacing.MessageBubblePadding),
        horizontalAlignment = contentAlignment,
    ) {
        content()
    }
}
