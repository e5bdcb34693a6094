/*
 * Adapts a submit callback into a key-event handler for the review text editor.
 */
package com.welterex.neo.frontend.review.presentation.editor

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Submits on Enter key-down without Shift and consumes that event. */
private class ReviewTextEditorKeyHandler(private val submit: () -> Unit) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down counts, so one Enter press submits once. Key-up, Shift+Enter and all other
        // keys return false and stay unconsumed.
        val shouldSubmit = event.type == KeyEventType.KeyDown &&
            event.key == Key.Enter &&
            !event.isShiftPressed
        if (shouldSubmit) {
            submit()
        }
        return shouldSubmit
    }
}
