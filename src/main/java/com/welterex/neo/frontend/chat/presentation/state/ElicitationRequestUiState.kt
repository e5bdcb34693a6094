/*
 * Groups the fields of one elicitation request under its request identifier.
 */
package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList

data class ElicitationRequestUiState(
    val requestId: String,
    val fields: ImmutableList<ElicitationFieldUiState>,
)
