/*
 * Renders the chat's pending-interaction tab: a tool permission request when one is waiting,
 * otherwise the agent's questions, both shown through the shared ChoiceTab component.
 * InteractionTab picks the branch, and PermissionTab or QuestionTab turns the UI state into
 * ChoicePage lists, callbacks and extra controls. Every user choice goes back out as a ChatAction
 * through onAction. The caller owns all question state (position, answers, typing draft,
 * submittability); the tab only reads it and reports intents.
 */
package com.welterex.neo.frontend.chat.presentation.component.interaction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import com.welterex.neo.frontend.chat.domain.model.PathTarget
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.elicitation.toChoiceQuestion
import com.welterex.neo.frontend.chat.presentation.component.permission.detailText
import com.welterex.neo.frontend.chat.presentation.component.permission.toChoiceQuestion
import com.welterex.neo.frontend.chat.presentation.state.ElicitationFieldUiState
import com.welterex.neo.frontend.chat.presentation.state.ElicitationRequestUiState
import com.welterex.neo.frontend.chat.presentation.state.PermissionRequestUiState
import com.welterex.neo.ui.foundation.choice.ChoiceCallbacks
import com.welterex.neo.ui.foundation.choice.ChoiceDraft
import com.welterex.neo.ui.foundation.choice.ChoiceKeyLabels
import com.welterex.neo.ui.foundation.choice.ChoiceLabels
import com.welterex.neo.ui.foundation.choice.ChoicePage
import com.welterex.neo.ui.foundation.choice.ChoiceProgress
import com.welterex.neo.ui.foundation.choice.ChoiceSkip
import com.welterex.neo.ui.foundation.choice.ChoiceSubmit
import com.welterex.neo.ui.foundation.choice.ChoiceTab
import com.welterex.neo.ui.foundation.text.LocalMessageBundle
import com.welterex.neo.ui.foundation.text.LocalUiLanguage
import com.welterex.neo.ui.foundation.text.UiText
import com.welterex.neo.ui.foundation.text.rawText
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

/**
 * Only the first pending permission is shown. The remaining ones, and every question, wait until
 * the caller removes that permission from the list.
 */
@Composable
internal fun InteractionTab(
    permissions: ImmutableList<PermissionRequestUiState>,
    elicitations: ImmutableList<ElicitationRequestUiState>,
    elicitationPosition: Int,
    elicitationsSubmittable: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
    onAction: (ChatAction) -> Unit,
    onQuestionTextChange: (String) -> Unit,
    onNavigate: (PathTarget) -> Unit,
    modifier: Modifier = Modifier,
) {
    // 权限审批优先于 agent 提问
    val permission = permissions.firstOrNull()
    if (permission != null) {
        PermissionTab(permission, expanded, onToggle, onAction, onNavigate, modifier)
    } else {
        QuestionTab(
            elicitations, elicitationPosition, elicitationsSubmittable,
            expanded, onToggle, onAction, onQuestionTextChange, modifier,
        )
    }
}

/**
 * Key hint labels are resource keys, not resolved text, so ChoiceTab can resolve them in the
 * current UI language.
 */
private val KEY_LABELS = ChoiceKeyLabels(
    navigate = UiText.Resource("questions.keys.navigate"),
    select = UiText.Resource("questions.keys.select"),
    toggle = UiText.Resource("questions.keys.toggle"),
    switchQuestions = UiText.Resource("questions.keys.switchQuestions"),
    skip = UiText.Resource("questions.keys.skip"),
    confirm = UiText.Resource("questions.keys.confirm"),
    leaveField = UiText.Resource("questions.keys.leaveField"),
)

/**
 * Shared by both the permission tab and the question tab, so both show the same labels and key
 * hints.
 */
private val CHOICE_LABELS = ChoiceLabels(
    showMore = UiText.Resource("questions.detail.showMore"),
    showLess = UiText.Resource("questions.detail.showLess"),
    jumpToOptions = UiText.Resource("questions.jumpToOptions"),
    keys = KEY_LABELS,
)

@Composable
private fun PermissionTab(
    permission: PermissionRequestUiState,
    expanded: Boolean,
    onToggle: () -> Unit,
    onAction: (ChatAction) -> Unit,
    onNavigate: (PathTarget) -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberUpdatedState and a remembered wrapper give a lambda with a fixed identity that still
    // calls the latest onNavigate. A new caller lambda therefore does not alter the detail passed
    // to the pages remember key.
    val navigate by rememberUpdatedState(onNavigate)
    val stableNavigate = remember { { target: PathTarget -> navigate(target) } }
    val detail = permission.detailText(stableNavigate)
    // A permission is always one page, rebuilt only when the request or its detail text changes.
    val pages = remember(permission, detail) {
        persistentListOf(ChoicePage(permission.toChoiceQuestion(), detail))
    }
    // The answer carries the request's toolCallId, so the selection is tied to the permission
    // shown when it was made.
    val callbacks = ChoiceCallbacks(
        onSelect = remember(onAction, permission) {
            { optionId: String -> onAction(ChatAction.AnswerPermission(permission.toolCallId, optionId)) }
        },
    )
    ChoiceTab(
        pages = pages,
        labels = CHOICE_LABELS,
        expanded = expanded,
        onToggle = onToggle,
        callbacks = callbacks,
        modifier = modifier,
    )
}

@Composable
private fun QuestionTab(
    elicitations: ImmutableList<ElicitationRequestUiState>,
    position: Int,
    submittable: Boolean,
    expanded: Boolean,
    onToggle: () -> Unit,
    onAction: (ChatAction) -> Unit,
    onQuestionTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Flattens the fields of all requests into one ordered list, each field paired with its
    // requestId, and position indexes this list. For example, requests with two fields and one
    // field give three entries, and position 2 is the first field of the second request.
    val asked = remember(elicitations) {
        elicitations.flatMap { request -> request.fields.map { request.requestId to it } }
    }
    // If position falls outside the flattened list, the tab renders nothing.
    val field = asked.getOrNull(position)?.second ?: return
    val bundle = LocalMessageBundle.current
    val language = LocalUiLanguage.current
    // The resolve closure captures the bundle and the language, and is used only for single-page
    // detail text.
    val pages = remember(asked, language) {
        val resolve = { text: UiText -> bundle.resolve(text, language) }
        // Tabbed mode applies whenever more than one field is asked, even if all of them come from
        // one request.
        asked.mapIndexed { index, (requestId, item) ->
            toChoicePage(item, requestId, index, tabbed = asked.size > 1, resolve = resolve)
        }.toImmutableList()
    }
    // The answered flags follow the same order as the pages, so index i describes page i.
    val progress = ChoiceProgress(
        position = position,
        answered = asked.map { it.second.answer.answered }.toImmutableList(),
    )
    // The draft always reflects only the field at the current position.
    val draft = toChoiceDraft(field)
    val submit = ChoiceSubmit(
        label = UiText.Resource("questions.submit"),
        enabled = submittable,
        onClick = remember(onAction) { { onAction(ChatAction.SubmitQuestions) } },
    )
    val callbacks = ChoiceCallbacks(
        onSelect = remember(onAction) { { value: String -> onAction(ChatAction.SelectQuestionOption(value)) } },
        onStartTyping = remember(field, onAction) {
            { if (!field.answer.typing) onAction(ChatAction.StartQuestionText) }
        },
        onTextChange = onQuestionTextChange,
        onSubmitText = remember(onAction) { { onAction(ChatAction.SubmitQuestionText) } },
        onMove = remember(onAction) { { target -> onAction(ChatAction.MoveQuestionPage(target)) } },
    )
    val skip = ChoiceSkip(
        label = UiText.Resource("questions.skip"),
        onClick = remember(onAction) { { onAction(ChatAction.SkipQuestions) } },
    )
    ChoiceTab(
        pages = pages,
        labels = CHOICE_LABELS,
        expanded = expanded,
        onToggle = onToggle,
        callbacks = callbacks,
        modifier = modifier,
        progress = progress,
        draft = draft,
        submit = submit,
        skip = skip,
    )
}

/** 将提问字段转为 [ChoicePage]；多题时标题只作标签，不展开提示正文 */
private fun toChoicePage(
    field: ElicitationFieldUiState,
    requestId: String,
    index: Int,
    tabbed: Boolean,
    resolve: (UiText) -> String,
): ChoicePage {
    // A missing title falls back to a numbered resource label. For example, an untitled field at
    // index 0 gets the tab argument 1.
    val title = field.title?.let { UiText.Raw(it) }
    val tab = title ?: UiText.Resource("questions.tab.untitled", listOf(index + 1))
    // With a single titled field, the title becomes the heading and the resolved prompt becomes
    // the detail. With several fields or no title, the prompt is the heading and the detail is
    // empty.
    val heading = if (tabbed || title == null) field.prompt else title
    val detail = if (tabbed || title == null) "" else resolve(field.prompt)
    return ChoicePage(
        question = field.toChoiceQuestion(requestId),
        detail = AnnotatedString(detail),
        title = tab,
        heading = heading,
    )
}

/**
 * Copies only the current answer's chosen value, typing flag and text into the draft that
 * ChoiceTab displays.
 */
private fun toChoiceDraft(field: ElicitationFieldUiState): ChoiceDraft =
    ChoiceDraft(
        chosenOptionIds = field.answer.chosen,
        typing = field.answer.typing,
        text = rawText(field.answer.text),
    )
