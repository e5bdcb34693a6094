/*
 * The small icon button of agent context rows: the given icon at the row button size, its
 * description as tooltip and accessible name, and the dimmed look while disabled.
 */
package com.welterex.neo.frontend.chat.presentation.component.context

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import com.welterex.neo.frontend.chat.presentation.theme.AgentContextDefaults
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey

@Composable
internal fun RowIconButton(
    icon: IconKey,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    IconActionButton(
        key = icon,
        contentDescription = contentDescription,
        onClick = onClick,
        tooltip = { Text(contentDescription) },
        modifier = modifier
            .size(AgentContextDefaults.RowButtonSize)
            .alpha(if (enabled) 1f else AgentContextDefaults.DisabledControlAlpha),
        enabled = enabled,
        iconModifier = Modifier.size(AgentContextDefaults.RowButtonIconSize),
    )
}
