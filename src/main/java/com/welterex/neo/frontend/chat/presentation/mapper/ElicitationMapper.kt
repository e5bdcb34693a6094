/*
 * Projects pending elicitation requests and the answers recorded for them into UI state, and
 * answers position and submittability queries. Both queries take the asked fields from the map of
 * pending requests and delegate to `ElicitationAnswers`. `toUiState` builds one field state per
 * request field. It reads that field's answer through an `ElicitationFieldKey` made from the
 * request id and the field id, so fields with the same id in different requests stay separate.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.domain.model.ElicitationAnswers
import com.welterex.neo.frontend.chat.domain.model.ElicitationFieldKey
import com.welterex.neo.frontend.chat.domain.model.PendingElicitation
import com.welterex.neo.frontend.chat.domain.model.askedFields
import com.welterex.neo.frontend.chat.presentation.state.ElicitationCustomAnswerUiState
import com.welterex.neo.frontend.chat.presentation.state.ElicitationFieldAnswerUiState
import com.welterex.neo.frontend.chat.presentation.state.ElicitationFieldUiState
import com.welterex.neo.frontend.chat.presentation.state.ElicitationOptionUiState
import com.welterex.neo.frontend.chat.presentation.state.ElicitationRequestUiState
import com.welterex.neo.plugin.engine.api.host.ElicitationSelection
import com.welterex.neo.ui.foundation.text.UiText
import kotlinx.collections.immutable.toImmutableList

/** Position of the answers within the asked fields. */
fun Map<String, PendingElicitation>.elicitationPosition(answers: ElicitationAnswers): Int {
    // The asked fields are computed once, so `within` and `position` both see the same list.
    val asked = askedFields()
    return answers.within(asked).position(asked)
}

/** Whether the answers can be submitted for the asked fields. */
fun Map<String, PendingElicitation>.elicitationsSubmittable(answers: ElicitationAnswers): Boolean =
    answers.submittable(askedFields())

/** Project engine truth plus this bag's recorded answers onto the UI shape. */
fun PendingElicitation.toUiState(
    answers: ElicitationAnswers = ElicitationAnswers(),
): ElicitationRequestUiState = ElicitationRequestUiState(
    requestId = requestId,
    fields = request.fields.map { field ->
        val fieldKey = ElicitationFieldKey(requestId, field.id)
        // The prompt is taken from the field description, then from the request message if it is
        // not blank, then from the fallback resource. Example: with no description and a message
        // of "  ", the fallback is used. A present but blank description is still used.
        ElicitationFieldUiState(
            id = field.id,
            title = field.title,
            prompt = field.description?.let(UiText::Raw)
                ?: request.message.takeIf { it.isNotBlank() }?.let(UiText::Raw)
                ?: FALLBACK_PROMPT,
            options = field.options.map { option ->
                ElicitationOptionUiState(option.value, option.label, option.description)
            }.toImmutableList(),
            multiSelect = field.selection == ElicitationSelection.MULTIPLE,
            customAnswer = field.customAnswer?.let { custom ->
                ElicitationCustomAnswerUiState(
                    label = custom.title?.let(UiText::Raw) ?: CUSTOM_ANSWER_LABEL,
                    placeholder = custom.description,
                )
            },
            answer = ElicitationFieldAnswerUiState(
                chosen = answers.chosenOptions(fieldKey).toImmutableList(),
                text = answers.text(fieldKey),
                typing = answers.isTyping(fieldKey),
                answered = answers.isAnswered(fieldKey),
            ),
        )
    }.toImmutableList(),
)

/**
 * These are resource keys resolved by `UiText`, not literal display text. The custom answer label
 * applies only when the custom answer has no title.
 */
private val FALLBACK_PROMPT = UiText.Resource("elicitation.fallbackPrompt")
private val CUSTOM_ANSWER_LABEL = UiText.Resource("elicitation.customAnswer")
