/*
 * Turns a permission request into the generic choice question that the prompt widget renders, plus
 * the body text shown with it. The question id is "permission/" followed by the tool call id. The
 * prompt uses the tool description when one exists, the icon comes from the tool kind, defaulting
 * to OTHER, and every option answers at once. The body is the tool's annotated title, whose path
 * links call the caller's navigation callback; without a tool it is a localized fallback sentence.
 */
package com.welterex.neo.frontend.chat.presentation.component.permission

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import com.welterex.neo.frontend.chat.domain.model.PathTarget
import com.welterex.neo.frontend.chat.presentation.component.tool.annotatedToolTitle
import com.welterex.neo.frontend.chat.presentation.component.tool.iconKey
import com.welterex.neo.frontend.chat.presentation.state.PermissionOptionUiState
import com.welterex.neo.frontend.chat.presentation.state.PermissionRequestUiState
import com.welterex.neo.plugin.engine.api.model.ToolKind
import com.welterex.neo.ui.foundation.choice.ChoiceOption
import com.welterex.neo.ui.foundation.choice.ChoiceQuestion
import com.welterex.neo.ui.foundation.choice.ChoiceSelection
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.stringResource
import kotlinx.collections.immutable.toImmutableList

/**
 * Used as the question prompt whenever the request has no tool or the tool has no description.
 */
val PERMISSIONS_TITLE: UiText.Resource = UiText.Resource("permission.title")

/**
 * [PermissionRequestUiState] -> 通用 [ChoiceQuestion]：每个选项即时作答。
 */
fun PermissionRequestUiState.toChoiceQuestion(): ChoiceQuestion = ChoiceQuestion(
    id = "permission/$toolCallId",
    headline = tool?.description?.let { UiText.Resource("permission.question", listOf(it)) } ?: PERMISSIONS_TITLE,
    icon = (tool?.kind ?: ToolKind.OTHER).iconKey(),
    options = options.map { it.toChoiceOption() }.toImmutableList(),
    selection = ChoiceSelection.Immediate,
)

/**
 * A missing description falls back to the label, so an option labelled "Allow" with a null
 * description shows "Allow" twice. A NONE glyph gives the choice option a null icon.
 */
private fun PermissionOptionUiState.toChoiceOption(): ChoiceOption =
    ChoiceOption(id = id, label = label, text = description ?: label, icon = glyph.iconKey())

/**
 * [PermissionRequestUiState] -> 审批声明正文：工具调用标题；无工具时回退到通用提示。
 */
@Composable
fun PermissionRequestUiState.detailText(onNavigate: (PathTarget) -> Unit): AnnotatedString =
    tool?.let { annotatedToolTitle(it, onNavigate, false) }
        ?: AnnotatedString(stringResource("permission.fallbackPrompt"))
