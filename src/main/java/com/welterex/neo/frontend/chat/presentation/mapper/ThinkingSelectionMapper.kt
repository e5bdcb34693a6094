/*
 * Maps the engine's thinking-level selection to selector UI state. Connecting shows loading and
 * unavailable stays unavailable. A catalog becomes a list of id and name options, with the current
 * id carried over unchanged.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.state.ModelOptionUiState
import com.welterex.neo.frontend.chat.presentation.state.ThinkingSelectorUiState
import com.welterex.neo.plugin.engine.core.ThinkingLevelSelection
import kotlinx.collections.immutable.toImmutableList

internal fun ThinkingLevelSelection.toSelectorState(): ThinkingSelectorUiState = when (this) {
    ThinkingLevelSelection.Connecting -> ThinkingSelectorUiState.Loading
    ThinkingLevelSelection.Unavailable -> ThinkingSelectorUiState.Unavailable
    is ThinkingLevelSelection.Catalog -> ThinkingSelectorUiState.Catalog(
        items = levels.map { ModelOptionUiState(id = it.id.value, label = it.name) }.toImmutableList(),
        selectedId = currentId?.value,
    )
}
