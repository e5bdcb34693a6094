/*
 * Detects when one draft change moved a started slot's edit from Open to Submitting.
 */
package com.welterex.neo.frontend.chat.presentation.draft

import com.welterex.neo.frontend.chat.presentation.draft.state.EditPhase
import com.welterex.neo.frontend.chat.presentation.draft.state.EditSubmission

/**
 * The edit submission this change started in [slot], if any: the slot's edit was
 * open before and is submitting after.
 */
fun DraftChange.submittedEdit(slot: DraftSlot.Started): EditSubmission? {
    // An edit already submitting before this change yields null, so each submission is reported
    // only once.
    if (before.of(slot).edit?.phase != EditPhase.Open) return null
    val edit = after.of(slot).edit ?: return null
    val phase = edit.phase
    if (phase !is EditPhase.Submitting) return null
    return EditSubmission(edit.key, phase.prompt)
}
