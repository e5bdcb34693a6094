/*
 * Holds the ModeSelection transitions used by the reducer. Each one returns its receiver unchanged
 * when the event does not apply to the current state.
 */
@file:JvmName("ModeSelectionReducerKt")

package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.AgentMode
import com.welterex.neo.plugin.engine.api.model.AgentModeId
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ConfigState

/**
 * If no config has built a catalog by the time SessionReady or SessionFailed arrives, the selector
 * becomes Unavailable.
 */
internal fun ModeSelection.foldBackend(event: BackendEvent): ModeSelection = when (event) {
    is BackendEvent.SessionReady -> unavailableIfConnecting()
    is BackendEvent.SessionFailed -> unavailableIfConnecting()
    else -> this
}

/**
 * Only Connecting changes; Catalog and Unavailable are kept as they are.
 */
internal fun ModeSelection.unavailableIfConnecting(): ModeSelection =
    if (this == ModeSelection.Connecting) ModeSelection.Unavailable else this

/**
 * Records the failure against [event]'s target mode, but only when the rejection was made
 * against this catalog (same key); otherwise the selection is left unchanged.
 */
internal fun ModeSelection.rejectedBy(event: EngineEvent.ConfigChangeFailed): ModeSelection =
    when {
        // A rejection whose key differs from this catalog's key is ignored. Adding it to the map
        // replaces any earlier failure for the same mode.
        this is ModeSelection.Catalog && event.key == key ->
            copy(rejections = rejections + (AgentModeId(event.value) to event.failure))
        else -> this
    }

internal fun ModeSelection.updatedBy(config: ConfigState?): ModeSelection =
    when {
        // A missing or empty MODE config makes the selector Unavailable, which discards any
        // catalog and its rejections.
        config == null || config.available.isEmpty() -> ModeSelection.Unavailable
        else -> {
            val modes = config.available.map { AgentMode(AgentModeId(it.id), it.label, it.description) }
            val currentId = config.current?.id?.let { AgentModeId(it) }
            // Rejections carry over even when the new key differs. Example: with rejections {a, b}
            // and current id a, the result is {b}; a null current id removes nothing.
            val rejections = (this as? ModeSelection.Catalog)?.rejections.orEmpty()
            // Earlier rejections are kept, except one for the mode that is now current.
            ModeSelection.Catalog(
                modes = modes,
                key = config.key,
                currentId = currentId,
                rejections = rejections - setOfNotNull(currentId)
            )
        }
    }
