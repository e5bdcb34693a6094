/*
 * Reselects the thinking level remembered for a backend once the session's level catalog is known,
 * stopping early when nothing is remembered, the runtime failed, the catalog lacks that level or
 * it is already current.
 */
package com.welterex.neo.frontend.chat.application.usecase.preference

import com.welterex.neo.frontend.chat.application.port.ChatPreferenceStore
import com.welterex.neo.plugin.engine.core.ChatSession
import com.welterex.neo.plugin.engine.core.ChatStateReducer
import com.welterex.neo.plugin.engine.core.ThinkingLevelSelection
import com.welterex.neo.plugin.engine.core.project
import kotlinx.coroutines.flow.first

class RestoreRememberedThinkingLevelUseCase(
  private val preferences: ChatPreferenceStore,
) {
  suspend operator fun invoke(backendId: String, session: ChatSession) {
    // Reading the preference first means the journal is never awaited when there is nothing to
    // restore.
    val remembered = preferences.lastThinkingLevel(backendId) ?: return
    // Wait until the thinking level catalog is known or the runtime has failed.
    val chat = session.journal
      .project(ChatStateReducer())
      .first { chatState ->
        chatState.thinkingLevel !is ThinkingLevelSelection.Connecting || chatState.runtime.isFailure
      }
    val catalog = chat.thinkingLevel as? ThinkingLevelSelection.Catalog ?: return
    // A remembered id missing from the catalog is dropped rather than sent to the engine.
    if (catalog.levels.none { it.id == remembered }) return
    if (catalog.currentId == remembered) return
    session.engine.selectThinkingLevel(remembered)
  }
}
