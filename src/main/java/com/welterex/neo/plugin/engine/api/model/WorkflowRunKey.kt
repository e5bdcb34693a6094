/*
 * Wraps a run key string in a value class, keeping it apart from other strings.
 */
package com.welterex.neo.plugin.engine.api.model

@JvmInline
value class WorkflowRunKey(val value: String)
