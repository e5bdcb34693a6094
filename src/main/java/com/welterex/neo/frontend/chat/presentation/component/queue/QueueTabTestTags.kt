/*
 * Lists the string tags that tests use to find the queue tab's row, count, clear control, items
 * and item previews.
 */
package com.welterex.neo.frontend.chat.presentation.component.queue

/** Compose test-tag catalog for the queue tab. */
internal object QueueTabTestTags {
    const val ROW = "chat-queue-tab-row"
    const val COUNT = "chat-queue-tab-count"
    const val CLEAR = "chat-queue-tab-clear"
    const val ITEM = "chat-queue-tab-item"
    const val ITEM_PREVIEW = "chat-queue-tab-item-preview"
}
