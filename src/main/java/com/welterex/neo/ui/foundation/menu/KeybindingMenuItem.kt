/*
 * A ContextMenuItem that also holds an optional icon and a MenuKeybinding alongside its label and
 * action.
 */
package com.welterex.neo.ui.foundation.menu

import androidx.compose.foundation.ContextMenuItem
import org.jetbrains.jewel.ui.icon.IconKey

class KeybindingMenuItem(
    label: String,
    val icon: IconKey?,
    val keybinding: MenuKeybinding,
    action: () -> Unit,
) : ContextMenuItem(label, action)
