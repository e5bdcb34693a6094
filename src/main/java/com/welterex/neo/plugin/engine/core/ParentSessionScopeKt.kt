/*
 * Maps an engine event to the backend event it represents in the parent session. Non-backend
 * events give null, top-level backend events pass through unchanged, and events wrapped in
 * subagent sessions survive only as their innermost tool-call start or update.
 */
@file:JvmName("ParentSessionScopeKt")

package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.BackendEvent

/**
 * What an event means in the parent session, or `null`.
 *
 * Backend events are passed through; events from a subagent session count
 * only if they are tool calls.
 */
fun EngineEvent.inParentSessionScope(): BackendEvent? {
  val inner = (this as? EngineEvent.FromBackend)?.event ?: return null

  if (inner !is BackendEvent.InSubagentSession) {
    return inner
  }

  // Tool calls are lifted out of the subagent session, however deeply nested.
  return liftedToolCall(inner.event)
}

/**
 * Unwrap any depth of subagent frames and return the tool call at the bottom,
 * or `null` if what is there is not a tool call.
 */
private tailrec fun liftedToolCall(event: BackendEvent): BackendEvent? =
  when (event) {
    is BackendEvent.InSubagentSession -> liftedToolCall(event.event)
    is BackendEvent.ToolCallStarted, is BackendEvent.ToolCallUpdated -> event
    else -> null
  }
