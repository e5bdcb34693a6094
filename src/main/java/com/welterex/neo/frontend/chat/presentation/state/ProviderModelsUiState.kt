/*
 * Groups one provider's id and name with its models, held immutably.
 */
package com.welterex.neo.frontend.chat.presentation.state

import kotlinx.collections.immutable.ImmutableList

data class ProviderModelsUiState(
    val id: String,
    val name: String,
    val models: ImmutableList<ProviderModelUiState>,
)
