/*
 * Converts an elicitation field and its options into a generic ChoiceQuestion for the tray. The
 * question id joins the request id and the field id, so the same field always gets the same id. A
 * non-null title replaces the prompt as the shown text. Options are mapped one by one in order
 * through toChoiceOption. The multiSelect flag picks Multiple or Single selection. A free-text
 * entry exists only when customAnswer is non-null.
 */
package com.welterex.neo.frontend.chat.presentation.component.elicitation

import com.welterex.neo.frontend.chat.presentation.state.ElicitationFieldUiState
import com.welterex.neo.frontend.chat.presentation.state.ElicitationOptionUiState
import com.welterex.neo.ui.foundation.choice.ChoiceFreeText
import com.welterex.neo.ui.foundation.choice.ChoiceOption
import com.welterex.neo.ui.foundation.choice.ChoiceQuestion
import com.welterex.neo.ui.foundation.choice.ChoiceSelection
import com.welterex.neo.ui.foundation.text.UiText

import kotlinx.collections.immutable.toImmutableList

import org.jetbrains.jewel.ui.icons.AllIconsKeys

/*
 * Преобразует доменное поле ввода ([ElicitationFieldUiState]) в универсальный [ChoiceQuestion] трея.
 */

/** Разделитель `label — description`, отделяющий подпись варианта от пояснения. */
private const val DESCRIPTION_SEPARATOR = " \u2014 "

/**
 * Строит вопрос трея Foundation-типов из поля.
 *
 * @receiver поле ввода
 * @param requestId идентификатор запроса — формирует стабильный `questionId`
 */
public fun ElicitationFieldUiState.toChoiceQuestion(requestId: String): ChoiceQuestion =
    ChoiceQuestion(
        id = "elicitation/$requestId/${id}",
        headline = title?.let { UiText.Raw(it) } ?: prompt,
        // Используется нейтральный ContextHelp как маркер запроса уточнения.
        icon = AllIconsKeys.General.ContextHelp,
        options = options.map { it.toChoiceOption() }.toImmutableList(),
        selection = if (multiSelect) ChoiceSelection.Multiple else ChoiceSelection.Single,
        freeText = customAnswer?.let {
            // The label passes through unchanged, and a null placeholder stays null rather than
            // becoming empty text.
            ChoiceFreeText(
                label = it.label,
                placeholder = it.placeholder?.let { p -> UiText.Raw(p) },
            )
        },
    )

/**
 * The title always holds only the label, so with a description the label appears twice; for
 * example, "Yes" with "apply now" gives the text "Yes — apply now".
 */
private fun ElicitationOptionUiState.toChoiceOption(): ChoiceOption =
    ChoiceOption(
        id = value,
        label = UiText.Raw(label),
        // Описание склеиваем с подписью: примитив показывает одну строку, а значение передаём без
        // изменения. Если описания нет — показывается только подпись.
        text = description?.let { UiText.Raw(label + DESCRIPTION_SEPARATOR + it) }
            ?: UiText.Raw(label),
        icon = null,
    )
