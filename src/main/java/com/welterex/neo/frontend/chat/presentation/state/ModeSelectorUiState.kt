package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/**
 * Estado del selector de modo.
 *
 * - [items]: un [ModelOptionUiState] por modo.
 * - [rejections]: mapea el id de un modo no alcanzable a la razón del rechazo.
 */
data class ModeSelectorUiState(
    val items: ImmutableList<ModelOptionUiState> = persistentListOf(),
    /** Id del modo seleccionado. */
    val selectedId: String? = null,
    /** Id del modo no alcanzable → razón. */
    val rejections: Map<String, String> = emptyMap(),
)
