/*
 * Builds the prompt configuration panel. A stateful entry reads the view model's UI state and
 * hands the prompt part to a stateless overload. That overload renders rows from a PromptUiState
 * and reports every mode, permission or reasoning choice as a ChatAction through one callback. The
 * brave-by-default checkbox is the exception: it reads and writes its BooleanSetting directly and
 * never dispatches an action.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.state.PromptUiState
import com.welterex.neo.frontend.chat.presentation.state.ThinkingSelectorUiState
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel
import com.welterex.neo.platform.facade.application.BooleanSetting
import com.welterex.neo.plugin.engine.api.model.AgentModeId
import com.welterex.neo.plugin.engine.api.model.ThinkingLevelId
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Text

/** Prompt settings: agent mode, brave-by-default and reasoning level. */
@Composable
fun ChatConfigSettings(
    viewModel: ChatViewModel,
    braveByDefault: BooleanSetting,
    modifier: Modifier = Modifier,
) {
    // collectAsState subscribes to the view model's state, so every new state recomposes this
    // panel.
    val prompt = viewModel.uiState.collectAsState().value.prompt
    // Keyed on viewModel so the same dispatch reference survives recompositions and only changes
    // when a different view model is passed.
    val onAction = remember(viewModel) { viewModel::dispatch }
    ChatConfigSettings(prompt, braveByDefault, onAction, modifier)
}

/**
 * Stateless variant that takes its selectors from state and sends user choices out through
 * onAction, so it can render with any state holder.
 */
@Composable
fun ChatConfigSettings(
    state: PromptUiState,
    braveByDefault: BooleanSetting,
    onAction: (ChatAction) -> Unit,
    modifier: Modifier = Modifier,
) {
    val mode = state.modeSelector
    val thinking = state.thinkingSelector
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(ChatConfigSettingsDefaults.RowSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        // The placeholder appears only when neither selector is available, and the
        // brave-by-default row still renders below it.
        if (mode == null && thinking == ThinkingSelectorUiState.Unavailable) {
            Text(stringResource("chat.config.empty"))
        }
        if (mode != null) {
            ConfigRow(stringResource("chat.config.mode")) {
                // The selector reports plain ids, which are wrapped in AgentModeId here; opening
                // settings also goes through the same action callback.
                PromptModeSelector(
                    mode, state.permissionMode,
                    { id -> onAction(ChatAction.SelectMode(AgentModeId(id))) },
                    { permissionMode -> onAction(ChatAction.SelectPermissionMode(permissionMode)) },
                    { onAction(ChatAction.OpenSettings) },
                )
            }
            Comment(stringResource("chat.config.mode.comment"))
        }
        BraveByDefaultRow(braveByDefault)
        if (thinking != ThinkingSelectorUiState.Unavailable) {
            ConfigRow(stringResource("chat.config.reasoning")) {
                PromptThinkingSelector(
                    thinking,
                    { id -> onAction(ChatAction.SelectThinkingLevel(ThinkingLevelId(id))) },
                )
            }
            Comment(stringResource("chat.config.reasoning.comment"))
        }
    }
}

/**
 * The fixed label width makes selectors in stacked rows start in one column.
 */
@Composable private fun ConfigRow(label: String, selector: @Composable () -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
    Text(label, modifier = Modifier.width(ChatConfigSettingsDefaults.LabelWidth)); selector()
}

@Composable private fun BraveByDefaultRow(setting: BooleanSetting) {
    // A local copy of the value, seeded from setting.get() and re-read only when a different
    // setting instance is passed.
    var checked by remember(setting) { mutableStateOf(setting.get()) }
    // The click writes the setting and then updates the local copy, because nothing here observes
    // the setting for changes.
    CheckboxRow(rawText(setting.label()), checked, { setting.set(it); checked = it })
    Comment(rawText(setting.comment()))
}

/**
 * Secondary explanation text in the theme's info color, shown under each configuration row.
 */
@Composable private fun Comment(text: String) = Text(text, color = JewelTheme.globalColors.text.info)
