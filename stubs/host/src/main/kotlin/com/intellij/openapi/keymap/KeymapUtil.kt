// Stand-in for the IDE platform's keymap helper: the text of an action's first keyboard shortcut.
package com.intellij.openapi.keymap

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.CustomShortcutSet
import java.awt.event.InputEvent
import java.awt.event.KeyEvent

object KeymapUtil {
    @JvmStatic
    fun getFirstKeyboardShortcutText(actionId: String): String {
        val stroke = (ActionManager.getInstance().getAction(actionId)?.shortcutSet as? CustomShortcutSet)?.keyStrokes?.firstOrNull()
            ?: return ""
        val modifiers = InputEvent.getModifiersExText(stroke.modifiers)
        val key = KeyEvent.getKeyText(stroke.keyCode)
        return if (modifiers.isEmpty()) key else "$modifiers+$key"
    }
}
