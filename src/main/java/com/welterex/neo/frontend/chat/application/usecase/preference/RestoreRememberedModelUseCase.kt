/*
 * Waits for a chat session's model catalog to load, then switches the session to the model that
 * resolveModel picks for this backend, unless loading failed, the catalog is empty or that model
 * is already current.
 */
package com.welterex.neo.frontend.chat.application.usecase.preference

import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.ChatStateReducer
import com.welterex.neo.plugin.engine.core.ModelSelection
import com.welterex.neo.plugin.engine.core.project
import kotlinx.coroutines.flow.first

class RestoreRememberedModelUseCase(
  private val resolveModel: ResolveNewChatModelUseCase,
) {
  suspend operator fun invoke(backendId: String, session: ChatSession) {
    // Wait until the model catalog has loaded or the runtime has failed.
    val chat = session.journal
      .project(ChatStateReducer())
      .first { chatState ->
        chatState.modelSelection !is ModelSelection.Loading || chatState.runtime.isFailure
      }
    // If the runtime failed while the selection was still Loading, this cast yields null and
    // nothing is applied.
    val catalog = chat.modelSelection as? ModelSelection.Catalog ?: return
    if (catalog.models.isEmpty()) return
    val target = resolveModel(backendId, catalog)
    if (catalog.currentId == target) return
    session.applyModel(target)
  }
}
