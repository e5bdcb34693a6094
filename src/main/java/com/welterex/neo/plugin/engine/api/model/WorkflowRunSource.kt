/*
 * Tells whether a run came from a slash command or from the model.
 */
package com.welterex.neo.plugin.engine.api.model

enum class WorkflowRunSource { SLASH_COMMAND, MODEL }
