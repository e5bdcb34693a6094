/*
 * Keeps one DiffSessionViewModel and one edit-sync coroutine per chat id in plain maps, both built
 * lazily from the ChatRuntime passed to each call. state creates the view model on first use from
 * the runtime's journal, cwd and diff normalizer. startEditSync launches a loop that pushes
 * journal edit signals into the workspace. dispose tears both down together, so entries otherwise
 * live until then.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffSessionUiState
import com.welterex.neo.frontend.chat.infrastructure.AgentEditsVfsSync
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.platform.facade.files.WorkspaceFiles
import com.welterex.neo.plugin.backend.facade.BackendCapability
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.core.diffsession.DiffNormalizer
import com.welterex.neo.plugin.engine.core.edits.editSignals

import java.nio.file.Path

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Per-chat diff-review state and agent-edit → VFS synchronization, keyed by [ChatId]. Both
 * read from the [ChatRuntime] passed in (its journal + managed-session ports); this class
 * owns no runtime of its own.
 */
internal class ChatDiffSessions(
    private val cs: CoroutineScope,
    private val files: WorkspaceFiles,
    private val saveDocuments: suspend () -> Unit,
    private val refreshPath: (Path) -> Unit,
) {
    /**
     * Keyed by chat id only, so a later runtime with the same id gets the view model built from
     * the first runtime's journal.
     */
    private val viewModels: MutableMap<ChatId, DiffSessionViewModel> = mutableMapOf()
    /**
     * getOrPut returns any stored job even if it has finished, so a completed loop is not started
     * again for that chat.
     */
    private val editSyncJobs: MutableMap<ChatId, Job> = mutableMapOf()

    /** Diff-review state for [runtime]'s chat, created on demand and retained until [dispose]. */
    fun state(runtime: ChatRuntime): StateFlow<DiffSessionUiState> =
        viewModels
            .getOrPut(runtime.configuration.chatId) {
                val journal = runtime.session.journal
                val cwd = runtime.configuration.cwd
                // With no DiffNormalizer port, the lookup yields null and DiffNormalizer.Identity
                // is used.
                DiffSessionViewModel(
                    cs,
                    journal,
                    cwd,
                    files,
                    runtime.managedSession.ports[BackendCapability.DiffNormalizer]
                        ?: DiffNormalizer.Identity,
                )
            }.state

    /** The diff ViewModel that exists for [runtime]'s chat, if it has been created. */
    fun of(runtime: ChatRuntime?): DiffSessionViewModel? = runtime?.let { viewModels[it.configuration.chatId] }

    /**
     * Applies the agent's edit signals from [runtime]'s journal to the workspace VFS,
     * on the IO dispatcher. Idempotent per chat; one loop per chat.
     */
    fun startEditSync(runtime: ChatRuntime) {
        editSyncJobs.getOrPut(runtime.configuration.chatId) {
            val chatCwd = runtime.configuration.cwd
            // Launched in the shared scope cs, so it stops only when cs is cancelled or dispose
            // cancels it.
            cs.launch {
                // Null signals are skipped, and collection waits for each apply on Dispatchers.IO,
                // so signals take effect one at a time in journal order.
                runtime.session.journal.editSignals().collect { signal ->
                    if (signal != null) {
                        withContext(Dispatchers.IO) {
                            AgentEditsVfsSync.apply(
                                signal,
                                chatCwd,
                                saveDocuments = saveDocuments,
                                refreshPath = refreshPath,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Both maps are cleared, so a later state or startEditSync call builds fresh entries.
     */
    fun dispose() {
        viewModels.values.forEach(DiffSessionViewModel::dispose)
        viewModels.clear()
        editSyncJobs.values.forEach(Job::cancel)
        editSyncJobs.clear()
    }
}
