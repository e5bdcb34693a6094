/*
 * A closed set of edit phases, so a when over EditPhase needs only the Open and Submitting
 * branches.
 */
package com.welterex.neo.frontend.chat.presentation.draft.state

import com.welterex.neo.plugin.engine.api.model.Prompt

/** An edit's lifecycle. An edit starts [Open]; [Submitting] carries the prompt being submitted. */
sealed interface EditPhase {
    data object Open : EditPhase
    data class Submitting(val prompt: Prompt) : EditPhase
}
