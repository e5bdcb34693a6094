/*
 * Holds the current answer to one elicitation field; the defaults describe a field nobody has
 * touched.
 */
package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

data class ElicitationFieldAnswerUiState(
    val chosen: ImmutableList<String> = persistentListOf(),
    val text: String = "",
    val typing: Boolean = false,
    val answered: Boolean = false,
)
