/*
 * Holds one message edit: which message it targets, the prompt before editing, and a phase that
 * starts Open.
 */
package com.welterex.neo.frontend.chat.presentation.draft.state

import com.welterex.neo.plugin.engine.api.model.Prompt

/**
 * An in-progress edit. [promptBeforeEdit] is the prompt as it was before the edit started.
 */
data class DraftEdit(
    val key: EditKey,
    val promptBeforeEdit: Prompt?,
    val phase: EditPhase = EditPhase.Open,
) {
    val submitting: Boolean get() = phase is EditPhase.Submitting
}
