/*
 * Holds one shared row lambda that maps each ModelSelectorUiState to a label composable, so the
 * selector shows a failure, loading, empty or model label.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.welterex.neo.frontend.chat.presentation.state.ModelSelectorUiState
import com.welterex.neo.ui.foundation.text.stringResource

/**
 * 按 `ModelSelectorUiState` 渲染模型选择器的标签。
 */
@Suppress("TestFunctionName")
public object ComposableSingletonsPromptModelSelector {
    /**
     * Failed, Loading and NoModels are compared by equality with single values, while Catalog is
     * matched by type, smart-cast and passed whole to ModelLabel.
     */
    internal val modelSelectorLabel: @Composable() RowScope.(ModelSelectorUiState) -> Unit = { item: ModelSelectorUiState ->
            when (item) {
                ModelSelectorUiState.Failed -> ProblemLabel(stringResource("prompt.model.failed"))
                ModelSelectorUiState.Loading -> PendingLabel(stringResource("prompt.model.loading"))
                ModelSelectorUiState.NoModels -> PlainLabel(stringResource("prompt.model.none"))
                is ModelSelectorUiState.Catalog -> ModelLabel(item)
            }
        }

}
