/*
 * Builds the prompt bar's model slot. The composable overload collects the view model's UI state
 * and model-edit state, keeps providers loaded while it is composed, and passes plain values to
 * the non-composable overload. That overload wraps a PromptModelSelector in a PromptSegment keyed
 * "model". Selections, edits, adds and taps become ChatAction values sent through a single
 * dispatch callback.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt.segment

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.welterex.neo.frontend.chat.domain.model.config.ConfigChange
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.prompt.PromptModelSelector
import com.welterex.neo.frontend.chat.presentation.state.ModelEditUiState
import com.welterex.neo.frontend.chat.presentation.state.ModelSelectorUiState
import com.welterex.neo.frontend.chat.presentation.theme.ModelSelectorDefaults
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.ui.foundation.prompt.PromptSegment
import com.welterex.neo.ui.foundation.prompt.PromptSegmentReadiness
import com.welterex.neo.ui.foundation.prompt.PromptSelectorSegmentState

/** 模型槽：主机侧 UI 状态（[ModelSelectorUiState]）+ [PromptModelSelector]。 */
@Composable
fun modelSegment(viewModel: ChatViewModel): PromptSegment {
    val uiState by viewModel.uiState.collectAsState()
    val edit by viewModel.modelEdit.state.collectAsState()
    // The effect is launched once per modelEdit instance and is cancelled when this composable
    // leaves composition.
    LaunchedEffect(viewModel.modelEdit) { viewModel.modelEdit.keepProvidersLoaded() }
    val modelSelector = uiState.prompt.modelSelector
    // Keyed on viewModel, the bound reference stays the same across recompositions, so the lambdas
    // remembered on onAction below keep their identity.
    val onAction = remember(viewModel) { viewModel::dispatch }
    return modelSegment(modelSelector, edit, onAction)
}

/**
 * Readiness is Pending only while the selector equals Loading; every other state counts as Ready.
 */
fun modelSegment(
    modelSelector: ModelSelectorUiState,
    edit: ModelEditUiState?,
    onAction: (ChatAction) -> Unit,
): PromptSegment =
    PromptSegment(
        key = "model",
        readiness =
            if (modelSelector == ModelSelectorUiState.Loading) PromptSegmentReadiness.Pending
            else PromptSegmentReadiness.Ready,
        collapsedMaxWidth = ModelSelectorDefaults.PillMaxWidth,
    ) { sharedSlice: PromptSelectorSegmentState ->
        val onSelect = remember(onAction) { { id: String -> onAction(ChatAction.SelectModel(ModelId(id))) } }
        // Selecting wraps the raw string id in ModelId before dispatching; edits forward the
        // ConfigChange unchanged.
        val onApply = remember(onAction) { { config: ConfigChange -> onAction(ChatAction.EditModels(config)) } }
        val onAdd = remember(onAction) { { onAction(ChatAction.AddModel) } }
        // A tap on the selector dispatches AddProvider, which is distinct from AddModel.
        val onTap = remember(onAction) { { onAction(ChatAction.AddProvider) } }
        PromptModelSelector(
            state = modelSelector,
            onModelSelect = onSelect,
            segment = sharedSlice,
            edit = edit,
            onModelEdit = onApply,
            onModelAdd = onAdd,
            onAddProvider = onTap,
        )
    }
