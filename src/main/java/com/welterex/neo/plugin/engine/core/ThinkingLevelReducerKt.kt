/*
 * Helpers for the thinking-level reducer: backend lifecycle events resolve a pending connection,
 * and a session config entry is mapped into a selection.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ConfigState
import com.welterex.neo.plugin.engine.api.model.ThinkingLevel
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId

internal fun foldBackend(
    state: ThinkingLevelSelection,
    event: BackendEvent,
): ThinkingLevelSelection =
    when (event) {
        is BackendEvent.SessionReady -> unavailableIfConnecting(state)
        is BackendEvent.SessionFailed -> unavailableIfConnecting(state)
        else -> state
    }

/**
 * Moves only Connecting to Unavailable, so an existing Catalog or Unavailable survives later
 * lifecycle events unchanged.
 */
internal fun unavailableIfConnecting(state: ThinkingLevelSelection): ThinkingLevelSelection =
    if (state == ThinkingLevelSelection.Connecting) ThinkingLevelSelection.Unavailable else state

/**
 * A null config or an empty available list yields Unavailable; otherwise each option becomes a
 * ThinkingLevel, and the current id stays null when none is set.
 */
internal fun ConfigState?.toSelection(): ThinkingLevelSelection =
    if (this == null || available.isEmpty()) {
        ThinkingLevelSelection.Unavailable
    } else {
        ThinkingLevelSelection.Catalog(
            available.map { level -> ThinkingLevel(ThinkingLevelId(level.id), level.label, level.description) },
            current?.id?.let(::ThinkingLevelId),
        )
    }
