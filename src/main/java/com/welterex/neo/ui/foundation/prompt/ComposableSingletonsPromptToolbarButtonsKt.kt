/*
 * Keeps one shared composable that draws the Add icon at the prompt toolbar icon size, as a single
 * reusable instance.
 */
package com.welterex.neo.ui.foundation.prompt

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Add icon sized for the prompt toolbar. */
object ComposableSingletonsPromptToolbarButtonsKt {
    /**
     * With a null contentDescription, the icon is treated as decorative by accessibility services.
     */
    internal val addIcon: @Composable () -> Unit = {
        Icon(
            key = AllIconsKeys.General.Add,
            contentDescription = null,
            modifier = Modifier.size(promptToolbarIconSize()),
        )
    }
}
