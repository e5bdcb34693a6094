/*
 * Collects the tag strings that UI tests use to find nodes in the background-tasks tab and its
 * detail sheet; tests match on the literal values, so renaming one breaks lookups unless both
 * sides change.
 */
package com.welterex.neo.frontend.chat.presentation.component.background

/** Stable test tags for the background-tasks tab and its detail sheet. */
internal object BackgroundTasksTabTestTags {
    /**
     * Every value shares the chat-background-tasks prefix, which keeps these tags apart from other
     * chat tags.
     */
    const val ROW: String = "chat-background-tasks-tab-row"
    const val COUNT: String = "chat-background-tasks-tab-count"
    const val ITEM: String = "chat-background-tasks-tab-item"
    /**
     * SHEET_TITLE and SHEET_EMPTY belong to the detail sheet, while the three tags above belong to
     * the tab, as their prefixes show.
     */
    const val SHEET_TITLE: String = "chat-background-tasks-sheet-title"
    const val SHEET_EMPTY: String = "chat-background-tasks-sheet-empty"

    /** Stop button on the detail sheet. */
    const val SHEET_STOP: String = "chat-background-tasks-sheet-stop"

    /** Per-item stop button on the background-tasks tab. */
    const val ITEM_STOP: String = "chat-background-tasks-item-stop"

    /** Back button that returns from an inner-agent detail to its parent workflow. */
    const val SHEET_BACK: String = "chat-background-tasks-sheet-back"

    /** Per-phase row inside a workflow detail. */
    const val WORKFLOW_PHASE: String = "chat-background-tasks-workflow-phase"

    /** Header row of a workflow phase. */
    const val WORKFLOW_PHASE_HEADER: String = "chat-background-tasks-workflow-phase-header"

    /** Workflow input section on the workflow detail. */
    const val WORKFLOW_INPUT: String = "chat-background-tasks-workflow-input"

    /** Workflow output section on the workflow detail. */
    const val WORKFLOW_OUTPUT: String = "chat-background-tasks-workflow-output"
}
