/*
 * Because equality is structural, any content whose prompt and edit are both null equals EMPTY, so
 * DraftState.put drops its slot.
 */
package com.welterex.neo.frontend.chat.presentation.draft.state

import com.welterex.neo.plugin.engine.api.model.Prompt

/** A slot's payload: the slot's own [prompt] and an optional in-progress [edit]. */
// Equality is structural. [EMPTY] is the "drop the slot" value ([DraftState.put]).
data class SlotContent(
    val prompt: Prompt? = null,
    val edit: DraftEdit? = null,
) {
    companion object {
        val EMPTY = SlotContent()
    }
}
