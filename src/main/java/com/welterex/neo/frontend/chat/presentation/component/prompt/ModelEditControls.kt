/*
 * Draws the model selector's edit-mode controls from a ModelEditUiState. The remove mark maps a
 * row's option id to its provider and model, looks up that pair's change status, and shows either
 * a spinner or a button that sends a RemoveModel change through onChange. The footer shows add
 * pills and one status line per tracked change.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.welterex.neo.frontend.chat.domain.model.config.ConfigChange
import com.welterex.neo.frontend.chat.domain.model.config.ConfigChangeStatus
import com.welterex.neo.frontend.chat.domain.model.config.modelKey
import com.welterex.neo.frontend.chat.presentation.component.context.AddPill
import com.welterex.neo.frontend.chat.presentation.component.context.ConfigStatusLine
import com.welterex.neo.frontend.chat.presentation.component.context.RowIconButton
import com.welterex.neo.frontend.chat.presentation.state.ModelEditUiState
import com.welterex.neo.frontend.chat.presentation.theme.ModelSelectorDefaults
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/** Edit-mode remove glyph (spinner if in-flight). */
@Composable
fun RowScope.ModelRemoveMark(
    edit: ModelEditUiState,
    modelId: String,
    onChange: (ConfigChange) -> Unit,
) {
    // Takes the first provider that has a model whose optionId matches modelId; if several match,
    // later ones are ignored.
    val provider = edit.providers.firstNotNullOfOrNull { it.takeIf { it.models.any { m -> m.optionId == modelId } } }
    val model = provider?.models?.firstOrNull { it.optionId == modelId }
    // If no provider or model matches, the function returns here and the row gets no remove
    // control; otherwise the provider and model ids form the key that statusOf looks up.
    val key = modelKey(provider?.id ?: return, model?.id ?: return)
    val status = edit.statusOf(key)
    // While this model's change is InFlight the button is not drawn, so no second remove can be
    // clicked until the status changes.
    if (status == ConfigChangeStatus.InFlight) {
        CircularProgressIndicator(Modifier.size(ModelSelectorDefaults.EditIconSize))
    } else {
        // The click handler can use provider.id and model.id directly because the early return
        // above rules out null.
        RowIconButton(
            icon = AllIconsKeys.Actions.GC,
            contentDescription = stringResource("prompt.model.remove"),
            modifier = Modifier.testTag(PromptToolbarTestTags.modelRemove(modelId)),
            onClick = { onChange(ConfigChange.RemoveModel(provider.id, model.id)) },
        )
    }
}

/** Edit footer: Add Model / Add Provider pills plus per-change status lines. */
@Composable
fun ModelEditFooter(
    edit: ModelEditUiState,
    onModelAdd: () -> Unit,
    onAddProvider: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(ModelSelectorDefaults.FooterPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(ModelSelectorDefaults.FooterSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            // Add Model appears only when at least one provider exists, while Add Provider is
            // always shown.
            if (edit.providers.isNotEmpty()) {
                AddPill(stringResource("prompt.model.add"), "prompt-model-add-open", onModelAdd)
            }
            AddPill(stringResource("prompt.model.addProvider"), "prompt-provider-add-open", onAddProvider)
        }
        // Draws one line per entry in statuses, in the map's iteration order; an empty map draws
        // none.
        edit.statuses.values.forEach { ConfigStatusLine(it) }
    }
}
