/*
 * Exports chat content in two ways: a serialized dump of the active chat handed to the view as an
 * effect, and a diagnostics archive written to a chosen path. Both read the active runtime from
 * the binding when called, so later chat switches do not change what is exported. The chat dump is
 * built in a launched coroutine, and a failure is logged and shown as an error message. The
 * diagnostics path builds the chat JSON and journal reader first, then writes the archive,
 * refreshes the path and runs the log supplier on the IO dispatcher. A shared boolean flow blocks
 * overlapping diagnostics exports and lets callers show progress.
 */
package com.welterex.neo.frontend.chat.presentation.viewmodel

import com.welterex.neo.frontend.chat.application.service.ChatExportSerializer
import com.welterex.neo.frontend.chat.application.service.SystemInfoDto
import com.welterex.neo.frontend.chat.application.usecase.ExportChatUseCase
import com.welterex.neo.frontend.chat.presentation.effect.WorkspaceEffect
import com.welterex.neo.frontend.chat.presentation.mapper.BackendInfoSerializer
import com.welterex.neo.frontend.chat.presentation.mapper.DiagnosticsArchive
import com.welterex.neo.frontend.chat.presentation.mapper.DiagnosticsBundle
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntime
import com.welterex.neo.frontend.chat.presentation.runtime.ChatRuntimeBinding
import com.welterex.neo.plugin.backend.registry.BackendRegistry
import com.welterex.neo.plugin.engine.core.ChatId
import com.welterex.neo.plugin.engine.serialization.EngineJournalJsonlCodec
import com.welterex.neo.plugin.engine.serialization.JournalOrigin
import com.welterex.neo.ui.foundation.text.UiText
import java.io.Writer
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import mu.KotlinLogging

/**
 * Owns chat/diagnostic export. Chat-level export serializes the active chat and hands the dump
 * to the View via a [WorkspaceEffect.ChatDumpReady] effect; failures are reported through the
 * [ChatFeedbackController].
 * Diagnostics export writes an archive on the IO dispatcher with a single-flight guard
 * surfaced as [exportingDiagnostics], so two archives never run at once.
 */
internal class ChatExportController(
    private val scope: CoroutineScope,
    private val runtimeBinding: ChatRuntimeBinding,
    private val backendService: BackendRegistry,
    private val selection: ChatConfigSelection,
    private val feedback: ChatFeedbackController,
    private val chatTitle: (ChatId) -> String?,
    private val collectExportSystemInfo: () -> SystemInfoDto,
    internal val collectLogFile: () -> Path?,
    internal val refreshPath: (Path) -> Unit,
) {
    private val logger = KotlinLogging.logger {}
    /**
     * The use case gets the same system-info supplier that the diagnostics chat JSON uses.
     */
    private val exportChat = ExportChatUseCase(collectExportSystemInfo)

    /** Also serves as the single-flight guard for diagnostics export via `compareAndSet`. */
    private val mutableExportingDiagnostics = MutableStateFlow(false)
    /**
     * Read-only view, so only this class can set or clear the guard.
     */
    val exportingDiagnostics: StateFlow<Boolean> = mutableExportingDiagnostics.asStateFlow()

    /**
     * Whether chat export applies: it exports the active chat, so only when a runtime is active.
     */
    fun canExportChat(): Boolean = runtimeBinding.active.value != null

    /** Chat-level export: snapshot the active chat, serialize via the use case, hand the dump to the View for saving. */
    fun exportActiveChat() {
        // With no active runtime the user gets an error and no coroutine is launched.
        val active = runtimeBinding.active.value ?: run {
            feedback.showError(UiText.Resource("chat.export.nothing"))
            return
        }
        // Snapshot UI/session state synchronously, then run only the serialization in the
        // coroutine via the use case (no file I/O here).
        val title = chatTitle(active.chatId)
        val backendName = selection.displayName(active.configuration.backendId)
        // Reads the projection's current value, so messages added after this call are not part of
        // the dump.
        val elements = active.chat.projection.value.chat.elements
        scope.launch {
            runCatching {
                exportChat(title, elements, backendName)
            }.onSuccess { dump ->
                feedback.emit(WorkspaceEffect.ChatDumpReady(dump))
            }.onFailure { e ->
                logger.error(e) { "Chat export serialization failed" }
                feedback.showError(UiText.Resource("chat.export.failed"))
            }
        }
    }

    /**
     * Diagnostics export: assemble an archive (see [DiagnosticsArchive]) at [target].
     * The journal is read before switching to the IO context; the archive write runs inside it.
     * A second invocation while one export is in flight no-ops, and the
     * [exportingDiagnostics] flag lets the host render progress.
     */
    fun exportDiagnostics(
        target: Path,
        onSaved: (Path) -> Unit,
        onFailure: () -> Unit,
    ) {
        val active = runtimeBinding.active.value
        scope.launch {
            // Only the caller that flips false to true goes on; an overlapping call returns at
            // once and never calls onSaved or onFailure. Because this return comes before the try,
            // the finally below never clears a flag that another export holds.
            if (!mutableExportingDiagnostics.compareAndSet(false, true)) return@launch
            try {
                // Runs on the scope's context before the switch to IO, so the journal read happens
                // once here, ahead of the archive write.
                val chatJson = chatJson(active)
                // Null when no chat is active, so the bundle carries no journal; the backend JSON
                // is null in that case too.
                val journalWriter = active?.let { journalWriter(it) }
                withContext(Dispatchers.IO) {
                    DiagnosticsArchive.write(
                        target,
                        DiagnosticsBundle(
                            chatJson = chatJson,
                            backendJson = active?.let { backendInfoJson(it) },
                            writeJournal = journalWriter,
                            logFile = collectLogFile(),
                        ),
                    )
                    // Runs on the IO dispatcher right after the write and before onSaved, so the
                    // refresh sees the finished archive.
                    refreshPath(target)
                }
                onSaved(target)
            } catch (ce: CancellationException) {
                // Rethrown so a cancelled export is not reported through onFailure; the finally
                // still clears the flag.
                throw ce
            } catch (e: Exception) {
                logger.error(e) { "Diagnostics export failed" }
                onFailure()
            } finally {
                // Cleared on success, failure and cancellation, so a later export can start.
                mutableExportingDiagnostics.value = false
            }
        }
    }

    /**
     * The chat JSON for the export. Without an active chat, an empty chat with the
     * host system info is still exported so the archive remains useful.
     */
    private fun chatJson(active: ChatRuntime?): String {
        // For example, with no chat active the result has an empty title, no elements, and system
        // info exactly as the supplier returns it.
        if (active == null) {
            return ChatExportSerializer.serialize(
                title = "",
                elements = emptyList(),
                system = collectExportSystemInfo(),
            )
        }
        // Only this branch replaces the backend name in the system info with the selection's display
        // name.
        return ChatExportSerializer.serialize(
            title = chatTitle(active.configuration.chatId),
            elements = active.chat.projection.value.chat.elements,
            system = collectExportSystemInfo().copy(
                backend = selection.displayName(active.configuration.backendId),
            ),
        )
    }

    /** Read the current journal once per export; the archive streams from the returned encode lambda. */
    private suspend fun journalWriter(runtime: ChatRuntime): (Writer) -> Unit {
        // Events are captured once here; the returned lambda encodes this fixed list however late
        // the archive calls it.
        val events = runtime.session.journal.read()
        val origin = JournalOrigin(
            backendId = runtime.configuration.backendId,
            agentName = backendService.agentName(runtime.configuration.backendId),
        )
        // A new codec is made on each call of the lambda, and it writes to the writer the archive
        // passes in.
        return { writer ->
            EngineJournalJsonlCodec().encodeTo(writer, events, origin)
        }
    }

    /**
     * The backend-info bundle JSON: the display name and the resolved instance state,
     * kept separate from the chat JSON.
     */
    internal fun backendInfoJson(runtime: ChatRuntime): String {
        val name = selection.displayName(runtime.configuration.backendId)
        // The instance state's current value is turned into a string, so the archive records the
        // state as of this call.
        val state = backendService.instanceState(runtime.configuration.backendId).value.toString()
        return BackendInfoSerializer.serialize(runtime, name, state)
    }
}
