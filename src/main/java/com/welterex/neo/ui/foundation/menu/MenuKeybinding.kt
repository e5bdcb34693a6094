/*
 * Describes a shortcut as a key plus the platform's primary modifier, with optional Alt and Shift,
 * used both to match key events and to list the keys for display. Each call checks hostOs, so
 * macOS uses Cmd and symbols while other systems use Ctrl and words.
 */
package com.welterex.neo.ui.foundation.menu

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import org.jetbrains.skiko.hostOs

class MenuKeybinding(
    private val key: Key,
    private val keyLabel: String,
    private val alt: Boolean = false,
    private val shift: Boolean = false,
) {
    fun matches(event: KeyEvent): Boolean {
        // The primary modifier is Cmd on macOS and Ctrl elsewhere.
        val primaryPressed = if (hostOs.isMacOS) event.isMetaPressed else event.isCtrlPressed
        // Only key-down events count. Alt and Shift must match exactly, so Ctrl+Shift+S does not
        // match a binding without shift.
        return event.type == KeyEventType.KeyDown &&
            event.key == key &&
            primaryPressed &&
            event.isAltPressed == alt &&
            event.isShiftPressed == shift
    }

    /**
     * buildSet keeps insertion order, so on macOS a binding with shift and key label S yields ⇧,
     * ⌘, S.
     */
    fun hint(): Set<String> = if (hostOs.isMacOS) {
        buildSet {
            if (alt) add("⌥")
            if (shift) add("⇧")
            add("⌘")
            add(keyLabel)
        }
    } else {
        buildSet {
            add("Ctrl")
            if (alt) add("Alt")
            if (shift) add("Shift")
            add(keyLabel)
        }
    }
}
