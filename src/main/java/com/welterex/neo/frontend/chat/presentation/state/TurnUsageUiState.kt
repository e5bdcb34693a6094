package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.ImmutableList

/**
 * One assistant turn's usage footer: model, usage tiles and duration.
 *
 * @property model model name, or null when none is known.
 * @property tiles ordered usage tiles.
 * @property duration formatted turn runtime.
 */
data class TurnUsageUiState(
    val model: String?,
    val tiles: ImmutableList<TurnUsageTileUiState>,
    val duration: UiText,
)
