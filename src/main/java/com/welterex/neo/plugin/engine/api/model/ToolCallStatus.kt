/*
 * Lists the statuses a tool call can have, from pending to failed.
 */
package com.welterex.neo.plugin.engine.api.model

enum class ToolCallStatus {
    PENDING,
    IN_PROGRESS,
    COMPLETED,
    FAILED,
}
