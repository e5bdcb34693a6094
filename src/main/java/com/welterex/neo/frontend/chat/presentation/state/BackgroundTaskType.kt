/*
 * Maps the wire `task_type` strings onto enum constants; the companion parse matches labels
 * exactly and case-sensitively.
 */
package com.welterex.neo.frontend.chat.presentation.state

/**
 * The `task_type` wire value of a background task (`shell` / `workflow` / `monitor` / `task`).
 */
public enum class BackgroundTaskType(public val label: String) {
    SHELL("shell"),
    WORKFLOW("workflow"),
    MONITOR("monitor"),
    TASK("task"),
    ;

    /**
     * For example, "shell" parses to SHELL, while "Shell" gives TASK.
     */
    public companion object {
        /** Parses a `task_type` wire value; an unknown value falls back to [TASK]. */
        public fun parse(wire: String): BackgroundTaskType = entries.firstOrNull { it.label == wire } ?: TASK
    }
}
