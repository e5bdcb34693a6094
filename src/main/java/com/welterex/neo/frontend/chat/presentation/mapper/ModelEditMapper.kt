/*
 * Builds model-edit UI state from the inventory listing and the pending native config edits. Only
 * provider items contribute models, and edit statuses are kept only for models that the listing
 * still shows.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.domain.model.config.modelKey
import com.welterex.neo.frontend.chat.domain.model.config.NativeConfigEditState
import com.welterex.neo.frontend.chat.domain.model.inventory.InventoryState
import com.welterex.neo.frontend.chat.presentation.state.ModelEditUiState
import com.welterex.neo.frontend.chat.presentation.state.ProviderModelUiState
import com.welterex.neo.frontend.chat.presentation.state.ProviderModelsUiState
import com.welterex.neo.plugin.engine.api.nativeconfig.NativeConfigItemDetail
import kotlinx.collections.immutable.toImmutableList

internal fun modelEditUiState(
    listing: InventoryState,
    edit: NativeConfigEditState,
): ModelEditUiState {
    val providers = listing.nativeItems.mapNotNull { item ->
        val provider = item.detail as? NativeConfigItemDetail.Provider ?: return@mapNotNull null
        ProviderModelsUiState(
            item.id,
            item.name,
            models = provider.models.map { model ->
                ProviderModelUiState(model.id, "${item.name}/${model.id}")
            }.toImmutableList(),
        )
    }
    // Holds the modelKey of every listed provider and model pair. Statuses whose key is not in
    // this set are dropped.
    val editableKeys = providers
        .flatMap { provider -> provider.models.map { modelKey(provider.id, it.id) } }
        .toSet()
    return ModelEditUiState(
        providers = providers.toImmutableList(),
        statuses = edit.statuses.filterKeys { it in editableKeys },
    )
}
