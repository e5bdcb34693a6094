/*
 * Fixed string tags that tests use to find history screen nodes. Each value must stay unique and
 * must match the tag the tests look up.
 */
package com.welterex.neo.frontend.history.presentation.component

/**
 * Test tags for the history screen.
 */
object HistoryScreenTestTags {
    const val SEARCH = "history-search"
    const val CLEAR_SEARCH = "history-search-clear"
    const val GROUP_CHEVRON = "history-group-chevron"
    const val GROUP_PILL = "history-group-pill"
    const val NEW_CHAT = "history-group-new-chat"
    const val DELETE_GROUP = "history-group-delete"
    const val CANCEL_DELETE_GROUP = "history-group-cancel-delete"
    const val NO_MATCH = "history-no-match"
}
