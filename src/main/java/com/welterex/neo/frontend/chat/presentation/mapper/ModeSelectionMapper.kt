/*
 * Converts the engine's mode selection into selector UI state, unwrapping typed ids into their raw
 * values.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.state.ModeSelectorUiState
import com.welterex.neo.frontend.chat.presentation.state.ModelOptionUiState
import com.welterex.neo.plugin.engine.core.ModeSelection
import kotlinx.collections.immutable.toImmutableList

/**
 * Rejection keys become plain id strings, and each rejection keeps only the detail text of its
 * failure.
 */
internal fun ModeSelection.toSelectorState(): ModeSelectorUiState? = when (this) {
    ModeSelection.Connecting -> null
    is ModeSelection.Catalog -> ModeSelectorUiState(
        items = modes.map { ModelOptionUiState(it.id.value, it.name, it.description) }.toImmutableList(),
        selectedId = currentId?.value,
        rejections = rejections.mapKeys { (id, _) -> id.value }.mapValues { (_, failure) -> failure.detail },
    )
    // Unavailable still yields a selector state built from constructor defaults, whereas
    // Connecting yields null.
    ModeSelection.Unavailable -> ModeSelectorUiState()
}
