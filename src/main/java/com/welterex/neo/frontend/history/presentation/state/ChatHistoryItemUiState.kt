/*
 * Immutable display state for a single chat row; the trailing fields have defaults, so rows can be
 * built without selection, status or loading information.
 */
package com.welterex.neo.frontend.history.presentation.state

import com.welterex.neo.frontend.chat.domain.model.ChatStatus
import com.welterex.neo.ui.foundation.text.UiText

import kotlin.time.Instant

data class ChatHistoryItemUiState(
    val key: String,
    val title: UiText,
    val updatedAt: Instant?,
    val backendName: String?,
    val isSelected: Boolean = false,
    val status: ChatStatus? = null,
    val isLoading: Boolean = false,
)
