/*
 * Holds the collaborators a chat session service works with: a suspend resolver from working
 * directory to SessionDirectory, an optional ToolPathNavigator, and a UiText-to-string resolver.
 * The private helpers hand out a new Mutex on every call, so no lock is shared between callers.
 * InventorySources ties a backend id, cwd, scope and backend session to one native-config factory.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.catalog.domain.model.HistoryEntryKey
import com.welterex.neo.frontend.chat.application.config.NativeConfigControllerFactory
import com.welterex.neo.frontend.chat.application.port.ToolPathNavigator
import com.welterex.neo.frontend.chat.domain.model.ManagedChatSession
import com.welterex.neo.frontend.chat.domain.model.SessionDirectory
import com.welterex.neo.frontend.language.UiBundle
import com.welterex.neo.plugin.engine.api.backend.BackendSession
import com.welterex.neo.ui.foundation.text.UiLanguage
import com.welterex.neo.ui.foundation.text.UiText
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * By default every path resolves to SessionDirectory.Present and text is resolved in English.
 */
class ChatSessionService(
    /** Maps a working directory to its [SessionDirectory]. */
    private val resolveSessionDirectory: suspend (Path) -> SessionDirectory = SessionDirectory::Present,
    private val toolPathNavigator: ToolPathNavigator? = null,
    private val resolveText: (UiText) -> String = { UiBundle.resolve(it, UiLanguage.English) },
) {

    /** Fresh lock for a new draft of [key]. */
    private fun newDraftMutex(key: DraftKey): Mutex = Mutex()

    /** Completion callback for a renewed draft; nothing to do. */
    private fun renewDraftDone(session: ManagedChatSession) {
    }

    // The key is not read; two calls for one key give separate locks.
    private fun renewDraftMutex(key: DraftKey): Mutex = Mutex()

    /** Lock for loading this history entry. */
    private fun loadLockMutex(key: HistoryEntryKey): Mutex = Mutex()

    // Data-class equality makes keys with the same backendId and cwd equal and hash alike.
    private data class DraftKey(val backendId: String, val cwd: Path)

    // Inner, so it can reach the service's navigator and text resolver.
    private inner class InventorySources(
        val backendId: String,
        val cwd: Path,
        val chatScope: CoroutineScope,
        val backend: BackendSession,
    ) {
        // Built once per instance and bound to this chatScope and backend.
        val nativeConfig: NativeConfigControllerFactory =
            NativeConfigControllerFactory(chatScope, backend, toolPathNavigator, resolveText)
    }
}
