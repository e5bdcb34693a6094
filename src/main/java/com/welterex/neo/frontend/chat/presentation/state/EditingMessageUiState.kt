package com.welterex.neo.frontend.chat.presentation.state

/**
 * In-place edit state for one user message. [committing] marks an edit
 * that has been submitted.
 */
data class EditingMessageUiState(
    val messageKey: String,
    val previewText: String,
    val committing: Boolean = false,
)
