/*
 * Models the selection state that ModelSelectionReducer folds from the session log. It starts as
 * Loading and becomes Catalog once a model configuration or a ready session arrives, or Failed if
 * the session ends or fails first.
 */
package com.welterex.neo.plugin.engine.core

import com.welterex.neo.failure.Failure
import com.welterex.neo.plugin.engine.api.model.BackendModel
import com.welterex.neo.plugin.engine.api.model.ModelId

/**
 * The state of model selection as the engine sees it.
 *
 * [Loading] covers the time before the engine has reported its model
 * configuration, and is distinct from "there are no models". [Failed] records a
 * session that can never list models.
 *
 * [Catalog.currentId] is the current model, and [Catalog.pinned] records
 * whether the host has asked for it since the agent last reported one. While
 * pinned, a configuration update adopts the catalog but keeps the host's choice.
 */
sealed interface ModelSelection {
  data object Loading : ModelSelection

  data class Failed(val reason: String) : ModelSelection

  /**
   * key names the model configuration option, and host requests or refusals carrying a different
   * key are ignored; rejections maps each refused model to its failure.
   */
  data class Catalog(
    val models: List<BackendModel>,
    val key: String? = null,
    val currentId: ModelId? = null,
    val pinned: Boolean = false,
    val rejections: Map<ModelId, Failure> = emptyMap(),
  ) : ModelSelection
}
