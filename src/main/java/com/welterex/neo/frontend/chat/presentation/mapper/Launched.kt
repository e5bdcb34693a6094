/*
 * Pairs a background item's UI state with its launch sequence number.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.state.BackgroundItemUiState

private data class Launched(val item: BackgroundItemUiState, val launchSequence: Long)
