/*
 * Reuses the install pill as an icon-only locate button, wrapped in a tooltip that shows the same
 * description.
 */
package com.welterex.neo.frontend.agent.presentation.component

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import com.welterex.neo.ui.foundation.tooltip.WithTooltip
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
internal fun LocatePill(
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    WithTooltip({ Text(description) }) {
        InstallBackendPill(
            onClick = onClick,
            modifier = modifier.semantics {
                contentDescription = description
                role = Role.Button
            },
            label = null,
            icon = AllIconsKeys.General.Locate,
        )
    }
}
