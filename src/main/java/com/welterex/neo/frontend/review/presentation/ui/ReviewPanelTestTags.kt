/*
 * Fixed tag strings that UI tests use to find the review chip, panel title, header actions,
 * comment items, code blocks and empty state.
 */
package com.welterex.neo.frontend.review.presentation.ui

/**
 * Test tags for the Review UI.
 */
object ReviewPanelTestTags {
    const val CHIP: String = "review-chip"
    const val TITLE: String = "review-panel-title"
    const val SEND_ALL: String = "review-panel-send-all"
    const val DELETE_ALL: String = "review-panel-delete-all"
    const val ITEM: String = "review-panel-item"
    const val CODE: String = "review-panel-code"
    const val EMPTY: String = "review-panel-empty"
}
