/*
 * Holds the transitions behind ModelSelectionReducer. A configuration update replaces the catalog,
 * a host request pins a model, and a backend refusal records a rejection; the last two act only on
 * a Catalog whose key matches the event. Session readiness, failure and termination only move the
 * state out of Loading, so they never overwrite a resolved catalog.
 */
@file:JvmName("ModelSelectionReducerKt")

package com.welterex.neo.plugin.engine.core

import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.BackendModel
import com.welterex.neo.plugin.engine.api.model.ConfigState
import com.welterex.neo.plugin.engine.api.model.ModelId
import com.welterex.neo.plugin.engine.api.model.SessionConfig

/**
 * Adopt the agent's model catalog.
 *
 * A missing or empty model configuration yields an empty catalog.
 *
 * The agent's reported selection is adopted only while the host has not pinned
 * a different choice; a pinned choice keeps its current model. Rejections
 * survive unless the agent reports the rejected model as current.
 */
internal fun updatedBy(
  state: ModelSelection,
  configs: Map<SessionConfig, ConfigState>,
): ModelSelection {
  // An update without a model entry resets to an empty, unpinned catalog, dropping the key and any
  // earlier rejections.
  val config = configs[SessionConfig.MODEL] ?: return ModelSelection.Catalog(emptyList())
  val (models, agentId) = modelCatalog(config)
  if (models.isEmpty()) {
    return ModelSelection.Catalog(emptyList())
  }
  val previous = state as? ModelSelection.Catalog

  // Example: the host pinned m2, then the agent reports m1 as current; the result keeps currentId
  // m2 and pinned true, adopts the new models and key, and drops any rejection of m1.
  return if (previous?.pinned == true) {
    previous.copy(
      models = models,
      key = config.key,
      rejections = previous.rejections - setOfNotNull(agentId),
    )
  } else {
    // Reached only when not pinned. Because the pinned branch keeps pinned true, a pin lasts until
    // a model-less or empty update resets the catalog.
    ModelSelection.Catalog(
      models = models,
      key = config.key,
      currentId = agentId,
      rejections = (previous?.rejections ?: emptyMap()) - setOfNotNull(agentId),
    )
  }
}

/** The host picked [event]'s model: follow it until the backend answers. */
internal fun requested(
  state: ModelSelection,
  event: EngineEvent.ConfigChangeRequested,
): ModelSelection =
  if (state is ModelSelection.Catalog && event.key == state.key) {
    // Requests that arrive while Loading or Failed are dropped, not queued.
    state.copy(currentId = ModelId(event.value), pinned = true)
  } else {
    state
  }

/** The backend refused [event]'s model: remember the rejection. */
internal fun rejectedBy(
  state: ModelSelection,
  event: EngineEvent.ConfigChangeFailed,
): ModelSelection =
  if (state is ModelSelection.Catalog && event.key == state.key) {
    // A later refusal of the same model replaces its earlier failure.
    state.copy(
      rejections = state.rejections + (ModelId(event.value) to event.failure),
    )
  } else {
    state
  }

internal fun foldBackend(
  state: ModelSelection,
  event: BackendEvent,
): ModelSelection =
  when (event) {
    is BackendEvent.SessionReady -> catalogIfLoading(state)
    is BackendEvent.SessionFailed -> failedIfLoading(state, event.failure.detail)
    else -> state
  }

private fun catalogIfLoading(state: ModelSelection): ModelSelection =
  if (state is ModelSelection.Loading) ModelSelection.Catalog(emptyList()) else state

/**
 * Record that the session can never list models, without disturbing a catalog
 * that was already resolved.
 */
internal fun failedIfLoading(
  state: ModelSelection,
  reason: String,
): ModelSelection = if (state is ModelSelection.Loading) ModelSelection.Failed(reason) else state

private fun modelCatalog(state: ConfigState): Pair<List<BackendModel>, ModelId?> {
  val available =
    state.available.map { choice -> BackendModel(ModelId(choice.id), choice.label, choice.description) }
  // The current id is taken as reported, even if it is absent from available.
  return available to state.current?.id?.let(::ModelId)
}
