/*
 * These constant tags let tests find the usage button, popup, model and tile nodes.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

/**
 * Test tags for the per-turn usage button and popup.
 */
object TurnUsageTestTags {
    const val BUTTON = "turn-usage-button"
    const val POPUP = "turn-usage-popup"
    const val MODEL = "turn-usage-model"
    const val TILE = "turn-usage-tile"
}
