/*
 * Label and optional placeholder text for a field's free-form answer input.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.ui.foundation.text.UiText

data class ElicitationCustomAnswerUiState(
    val label: UiText,
    val placeholder: String?,
)
