/*
 * Projects the engine's model selection into selector UI state. While settling is true, the state
 * reads as loading whatever the selection holds; otherwise the private overload maps each
 * selection case.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.state.ModelOptionUiState
import com.welterex.neo.frontend.chat.presentation.state.ModelSelectorUiState
import com.welterex.neo.plugin.engine.core.ModelSelection
import kotlinx.collections.immutable.toImmutableList

/** While [settling], the selector reads as loading. */
internal fun ModelSelection.toSelectorState(settling: Boolean): ModelSelectorUiState =
    if (settling) ModelSelectorUiState.Loading else toSelectorState()

/** Projects the model-selection domain model into selector UI state. */
private fun ModelSelection.toSelectorState(): ModelSelectorUiState = when (this) {
    ModelSelection.Loading -> ModelSelectorUiState.Loading
    is ModelSelection.Failed -> ModelSelectorUiState.Failed
    is ModelSelection.Catalog -> if (models.isEmpty()) {
        ModelSelectorUiState.NoModels
    } else {
        ModelSelectorUiState.Catalog(
            items = models.map { ModelOptionUiState(it.id.value, it.name) }.toImmutableList(),
            selectedId = currentId?.value,
            rejections = rejections
                .mapKeys { (id, _) -> id.value }
                .mapValues { (_, failure) -> failure.detail },
        )
    }
}
