/*
 * Holds the string tags that choice-tab composables attach with Modifier.testTag so UI tests can
 * find their nodes; ChoiceTabRow uses ROW, ICON and CHEVRON.
 */
package com.welterex.neo.ui.foundation.choice

internal object ChoiceTestTags {
    /**
     * Every value shares the same prefix and must stay distinct, or a test lookup could match the
     * wrong node.
     */
    const val ROW = "choice-tab-row"
    const val ICON = "choice-tab-icon"
    const val CHEVRON = "choice-tab-chevron"
    const val QUESTION = "choice-tab-question"
    const val DETAIL = "choice-tab-detail"
    const val OPTION = "choice-tab-option"
    const val DETAIL_TOGGLE = "choice-tab-detail-toggle"
    const val JUMP_TO_OPTIONS = "choice-tab-jump-to-options"
    const val SELECTION_MARK = "choice-tab-selection-mark"
    const val FREE_TEXT_OPTION = "choice-tab-free-text-option"
    const val FREE_TEXT_FIELD = "choice-tab-free-text-field"
    const val QUESTION_TAB = "choice-tab-question-tab"
    const val QUESTION_DOT = "choice-tab-question-dot"
    const val SUBMIT = "choice-tab-submit"
    const val PREVIOUS = "choice-tab-previous"
    const val NEXT = "choice-tab-next"
    const val KEY_HINT = "choice-tab-key-hint"
    const val SKIP = "choice-tab-skip"
}
