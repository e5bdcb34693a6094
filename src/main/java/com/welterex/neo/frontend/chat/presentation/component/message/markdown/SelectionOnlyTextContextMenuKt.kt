/*
 * Defines the copy and Ask keybindings, both on the C key, and a helper that places plain text on
 * the system clipboard through AWT.
 */
@file:JvmName("SelectionOnlyTextContextMenuKt")

package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.ui.input.key.Key
import com.welterex.neo.ui.foundation.menu.MenuKeybinding
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

/** The copy shortcut on C. */
internal val CopyKeybinding = MenuKeybinding(Key.C, "C")

/** Puts [text] on the system clipboard. */
internal fun copyToClipboard(text: String) {
    // Passing null as the owner means no callback fires when another program later replaces the
    // clipboard contents.
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
}

/** The Ask shortcut — C with the first optional flag set; a keybinding spec only. */
internal val AskKeybinding = MenuKeybinding(Key.C, "C", true)
