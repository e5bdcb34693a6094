/*
 * Draws a clickable pill with an icon and an optional one-line label. By default it shows the
 * localized install action with a download icon.
 */
package com.welterex.neo.frontend.agent.presentation.component

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.welterex.neo.ui.foundation.pill.Pill
import com.welterex.neo.ui.foundation.prompt.promptToolbarIconSize
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

internal const val INSTALL_BACKEND_LABEL = "agents.action.install"

@Composable
fun InstallBackendPill(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = stringResource(INSTALL_BACKEND_LABEL),
    icon: IconKey = AllIconsKeys.Actions.Download,
) {
    Pill(onClick = onClick, modifier = modifier, enabled = enabled) {
        Icon(
            key = icon,
            contentDescription = null,
            modifier = Modifier.size(promptToolbarIconSize())
        )
        label?.let { Text(it, maxLines = 1) }
    }
}
