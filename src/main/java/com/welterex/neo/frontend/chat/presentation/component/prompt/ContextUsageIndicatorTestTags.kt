/*
 * Holds the test tag for the context usage indicator's root.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

object ContextUsageIndicatorTestTags {
    const val ROOT = "context-usage-indicator"
}
