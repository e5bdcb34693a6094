/*
 * Works out every row index from the option count and two flags, so a flat row index can be
 * matched to an option, free text or submit.
 */
package com.welterex.neo.ui.foundation.choice

/**
 * Row indices of a choice question: the options come first, followed by the
 * optional free-text row and the optional submit row; -1 marks an absent row.
 */
internal class ChoiceRows(question: ChoiceQuestion, hasSubmit: Boolean) {
    val options = question.options.size

    // The free-text entry takes the index directly after the options; the
    // submit row takes the next free one (or directly after the options when
    // the question has no free text).
    val freeText = if (question.freeText != null) options else -1
    /**
     * For example, 3 options with free text and submit give freeText 3, submit 4 and count 5;
     * without free text, submit is 3 and count is 4.
     */
    val submit = if (hasSubmit) options + (if (question.freeText != null) 1 else 0) else -1
    val count = options + (if (freeText != -1) 1 else 0) + (if (submit != -1) 1 else 0)
}
