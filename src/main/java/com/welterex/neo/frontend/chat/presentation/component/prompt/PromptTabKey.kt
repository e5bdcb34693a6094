/*
 * Keys naming the prompt toolbar's four tabs.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

/** Tabs of the prompt toolbar. */
enum class PromptTabKey {
    Changes,
    Queue,
    Interactions,
    BackgroundTasks,
}
