package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.ThinkingLevel
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId

/** The thinking levels the selector can offer. */
sealed interface ThinkingLevelSelection {
    /** The session is still connecting. */
    data object Connecting : ThinkingLevelSelection

    /** The agent offers no thinking levels. */
    data object Unavailable : ThinkingLevelSelection

    /** The levels the agent offers and the current one, if known. */
    data class Catalog(
        val levels: List<ThinkingLevel>,
        val currentId: ThinkingLevelId? = null,
    ) : ThinkingLevelSelection
}
