// Stand-in for Jewel's ContextMenuItemOptionAction (org.jetbrains.jewel.ui.component): the standard action a context
// menu entry stands for, which names its usual shortcut.
package org.jetbrains.jewel.ui.component

sealed class ContextMenuItemOptionAction {
    data object CopyMenuItemOptionAction : ContextMenuItemOptionAction()
}
