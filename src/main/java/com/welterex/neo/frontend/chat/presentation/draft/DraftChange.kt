package com.welterex.neo.frontend.chat.presentation.draft

import com.welterex.neo.frontend.chat.presentation.draft.state.DraftState

/**
 * The draft state [before] and [after] one command.
 */
data class DraftChange(
    val before: DraftState,
    val after: DraftState,
)
