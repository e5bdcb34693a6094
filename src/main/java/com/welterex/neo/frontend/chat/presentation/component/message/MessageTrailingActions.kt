/*
 * Renders the footer row under a chat message. It shows a dimmed timestamp, then optional edit and
 * usage controls, then a copy button, in one fixed-height, inset row with even spacing.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.welterex.neo.frontend.chat.presentation.theme.ChatSpacing
import com.welterex.neo.ui.foundation.button.CopyButton
import com.welterex.neo.ui.foundation.text.stringResource

import org.jetbrains.jewel.foundation.theme.LocalContentColor
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

@Composable
fun MessageTrailingActions(
    onCopy: () -> Unit,
    timestamp: String,
    modifier: Modifier = Modifier,
    usageControl: (@Composable () -> Unit)? = null,
    onEdit: (() -> Unit)? = null,
) {
    MessageActionsRow(modifier = modifier) {
        Timestamp(timestamp)
        // Passing null for onEdit leaves the edit button out entirely rather than disabling it.
        if (onEdit != null) {
            MessageEditButton(onEdit = onEdit)
        }
        // A null usage slot adds no child, so spacedBy leaves no empty gap between edit and copy.
        usageControl?.invoke()
        CopyButton(onCopy = onCopy, contentDescription = stringResource("message.action.copy"))
    }
}

@Composable
private fun MessageActionsRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // The fixed footer height plus vertical centering keeps controls of different heights aligned
    // in one band.
    Row(
        modifier =
            modifier
                .height(ChatSpacing.RowFooterHeight)
                .padding(
                    start = ChatSpacing.MessageActionsStartInset,
                    end = ChatSpacing.MessageActionsEndInset,
                ),
        horizontalArrangement = Arrangement.spacedBy(ChatSpacing.Related),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/**
 * The timestamp keeps the inherited text style and only lowers the content color's alpha to 0.55,
 * so it follows theme changes.
 */
@Composable
private fun Timestamp(text: String) {
    // Dimmed version of the current content color
    BasicText(
        text = text,
        style =
            LocalTextStyle.current.copy(
                color = LocalContentColor.current.copy(alpha = 0.55f),
            ),
    )
}
