package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

/** One label/value tile in a turn-usage block. */
data class TurnUsageTileUiState(
    val label: UiText,
    val value: String,
)
