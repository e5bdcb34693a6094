/*
 * Holds fixed tag strings that let UI tests find the chat card's rename field, cancel buttons and
 * loading indicator.
 */
package com.welterex.neo.frontend.history.presentation.component

internal object HistoryChatCardTestTags {
    const val RENAME_FIELD = "history-chat-card-rename-field"
    const val CANCEL_RENAME = "history-chat-card-cancel-rename"
    const val CANCEL_DELETE = "history-chat-card-cancel-delete"
    const val LOADING = "history-chat-card-loading"
}
