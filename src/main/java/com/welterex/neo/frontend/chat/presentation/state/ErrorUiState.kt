/*
 * Error display: required title, optional UiText cause, optional plain string detail.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

data class ErrorUiState(
    val title: UiText,
    val cause: UiText? = null,
    val detail: String? = null,
)
