package com.welterex.neo.plugin.engine.core

import com.welterex.neo.failure.Failure
import com.welterex.neo.plugin.engine.api.model.AgentMode
import com.welterex.neo.plugin.engine.api.model.AgentModeId

/**
 * The modes the selector can offer, and which of them last failed to apply.
 *
 * A rejection is remembered per mode, together with the [Failure] that refused it.
 */
sealed interface ModeSelection {
    /** The session is still connecting; there is nothing to choose yet. */
    data object Connecting : ModeSelection

    /** The agent advertises no modes, or the session ended before any were known. */
    data object Unavailable : ModeSelection

    /** The modes the agent advertises, the id it is currently in, and any that just failed. */
    data class Catalog(
        val modes: List<AgentMode>,
        /** The catalog's identity; a rejection only applies to a catalog with the same key. */
        val key: String,
        val currentId: AgentModeId? = null,
        val rejections: Map<AgentModeId, Failure> = emptyMap()
    ) : ModeSelection
}
