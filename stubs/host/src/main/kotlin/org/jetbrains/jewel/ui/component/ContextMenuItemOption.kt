// Stand-in for Jewel's ContextMenuItemOption (org.jetbrains.jewel.ui.component): a context menu entry with an icon and
// a standard action kind; it is a Compose ContextMenuItem, so any context menu representation shows and runs it.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ContextMenuItem
import org.jetbrains.jewel.ui.icon.IconKey

open class ContextMenuItemOption(
    label: String,
    val icon: IconKey? = null,
    val action: ContextMenuItemOptionAction? = null,
    onSelected: () -> Unit,
) : ContextMenuItem(label, onSelected)
