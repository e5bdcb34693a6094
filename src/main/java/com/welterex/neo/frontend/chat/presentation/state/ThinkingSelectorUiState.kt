/*
 * Describes the three states the thinking selector can be in.
 */
package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList

sealed interface ThinkingSelectorUiState {
    data object Loading : ThinkingSelectorUiState
    data object Unavailable : ThinkingSelectorUiState
    /**
     * Only this state carries options; selectedId may be null when none is chosen.
     */
    data class Catalog(
        val items: ImmutableList<ModelOptionUiState>,
        val selectedId: String?,
    ) : ThinkingSelectorUiState
}
