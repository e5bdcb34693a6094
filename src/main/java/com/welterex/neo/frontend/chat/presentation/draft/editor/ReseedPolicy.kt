/*
 * Per-command choice of whether a change in the shown draft may reseed the editor.
 */
package com.welterex.neo.frontend.chat.presentation.draft.editor

enum class ReseedPolicy {
    Never,
    WhenShownChanges,
}
