/*
 * Selects whether a workflow result is given as plain text or JSON.
 */
package com.welterex.neo.plugin.engine.api.model

enum class WorkflowResultFormat {
    TEXT,
    JSON,
}
