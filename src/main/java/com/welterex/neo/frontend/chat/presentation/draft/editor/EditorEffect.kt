/*
 * Tells the editor whether to keep its text or reload it from state.
 */
package com.welterex.neo.frontend.chat.presentation.draft.editor

internal enum class EditorEffect {
    Keep,
    Reseed,
}
