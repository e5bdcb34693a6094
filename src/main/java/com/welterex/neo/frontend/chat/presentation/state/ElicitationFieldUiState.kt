/*
 * Describes one question in an elicitation request: its prompt, selectable options, optional
 * free-text input and current answer.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.ImmutableList

data class ElicitationFieldUiState(
    val id: String,
    val title: String?,
    val prompt: UiText,
    val options: ImmutableList<ElicitationOptionUiState>,
    val multiSelect: Boolean = false,
    val customAnswer: ElicitationCustomAnswerUiState? = null,
    val answer: ElicitationFieldAnswerUiState = ElicitationFieldAnswerUiState(),
)
