/*
 * Describes what the background-task detail sheet shows: a root tracked item, or an inner-agent
 * stage that keeps its parent workflow id.
 */
package com.welterex.neo.frontend.chat.presentation.component.background

/**
 * Navigation target inside the background-task detail sheet.
 *
 * The sheet's root detail always represents a tracked background item. A workflow stage opens a
 * child target so the root workflow detail remains available through the Back button.
 */
internal sealed interface BackgroundSheetTarget {
    /**
     * For Item this is the tracked item; for Stage it is the inner agent, with the parent held in
     * workflowId.
     */
    val itemId: String

    /** Tracked background item. */
    data class Item(override val itemId: String) : BackgroundSheetTarget

    /** Inner agent inside [workflowId], reached from a workflow stage row. */
    data class Stage(
        override val itemId: String,
        val workflowId: String,
    ) : BackgroundSheetTarget
}
