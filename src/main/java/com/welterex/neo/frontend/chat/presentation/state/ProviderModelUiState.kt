/*
 * Immutable UI state pairing a model id with an option id.
 */
package com.welterex.neo.frontend.chat.presentation.state

data class ProviderModelUiState(
    val id: String,
    val optionId: String,
)
