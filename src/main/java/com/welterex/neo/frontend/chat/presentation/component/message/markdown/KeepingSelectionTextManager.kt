/*
 * Decorates a context-menu text manager so the menu opens over the current selection. Only the
 * word-selection hook changes.
 */
package com.welterex.neo.frontend.chat.presentation.component.message.markdown

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.text.TextContextMenu
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString

/**
 * Wraps a [TextContextMenu.TextManager] and makes
 * [selectWordAtPositionIfNotAlreadySelected] a no-op so that:
 *  - Opening the context menu does NOT auto-select the word under the pointer.
 *  - An existing selection is preserved; all other actions are delegated.
 */
@OptIn(ExperimentalFoundationApi::class)
internal class KeepingSelectionTextManager(
    private val textManager: TextContextMenu.TextManager,
) : TextContextMenu.TextManager {
    /**
     * Returning Unit without calling the wrapped manager keeps a right-click from moving the
     * selection; an empty selection stays empty.
     */
    override fun selectWordAtPositionIfNotAlreadySelected(offset: Offset) = Unit

    /**
     * These getters read through on every access, so the menu always sees the wrapped manager's
     * current values, including null actions.
     */
    override val selectedText: AnnotatedString get() = textManager.selectedText
    override val cut: TextContextMenu.Action? get() = textManager.cut
    override val copy: TextContextMenu.Action? get() = textManager.copy
    override val paste: TextContextMenu.Action? get() = textManager.paste
    override val selectAll: TextContextMenu.Action? get() = textManager.selectAll
}
