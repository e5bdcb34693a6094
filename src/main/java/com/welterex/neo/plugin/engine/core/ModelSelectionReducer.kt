/*
 * Routes each stored event to a transition in ModelSelectionReducerKt, starting from Loading.
 * Events unrelated to model selection return the state unchanged, so replaying the same log always
 * rebuilds the same selection.
 */
package com.welterex.neo.plugin.engine.core

/** Every change to model selection as a fold over the session log. */
class ModelSelectionReducer : Reducer<ModelSelection> {
  override val initialState: ModelSelection = ModelSelection.Loading

  override fun fold(
    state: ModelSelection,
    event: StoredEngineEvent,
  ): ModelSelection =
    when (val inner = event.event) {
      is EngineEvent.FromBackend -> foldBackend(state, inner.event)
      is EngineEvent.SessionConfigUpdated -> updatedBy(state, inner.configs)
      is EngineEvent.ConfigChangeRequested -> requested(state, inner)
      is EngineEvent.ConfigChangeFailed -> rejectedBy(state, inner)
      is EngineEvent.SessionTerminated ->
        failedIfLoading(state, "This session has ended; the chat is read-only")

      else -> state
    }
}
