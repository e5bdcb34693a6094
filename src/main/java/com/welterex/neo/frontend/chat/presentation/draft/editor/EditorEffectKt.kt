/*
 * Decides after each command whether the editor must reseed: only commands with the
 * WhenShownChanges policy can cause it, and only when what the editor shows actually differs
 * between the two states.
 */
@file:JvmName("EditorEffectKt")

package com.welterex.neo.frontend.chat.presentation.draft.editor

import com.welterex.neo.frontend.chat.presentation.draft.DraftCommand
import com.welterex.neo.frontend.chat.presentation.draft.state.DraftState

internal fun editorEffect(
    command: DraftCommand,
    before: DraftState,
    after: DraftState,
): EditorEffect =
    if (command.reseed == ReseedPolicy.WhenShownChanges && !showsSameEditor(before, after)) {
        EditorEffect.Reseed
    } else {
        EditorEffect.Keep
    }

/**
 * Compares only the slot, its prompt and its edit key, so a phase change alone, such as Open to
 * Submitting, keeps the editor as it is.
 */
private fun showsSameEditor(
    before: DraftState,
    after: DraftState,
): Boolean =
    before.shown == after.shown &&
        before.shownContent.prompt == after.shownContent.prompt &&
        before.shownContent.edit?.key == after.shownContent.edit?.key
