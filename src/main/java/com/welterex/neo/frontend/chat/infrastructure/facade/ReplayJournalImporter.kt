/*
 * Lets the user pick a .jsonl journal and decodes it with EngineJournalJsonlCodec. A replay
 * session is built from the decoded events and passed, with the journal's origin, to the view
 * model. Reading, decoding and session building all run inside one runCatching, so a failure at
 * any of these steps becomes a single error notification naming the file. A cancelled dialog
 * returns before any file work starts.
 */
package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.frontend.chat.application.port.WorkspaceNotificationPort
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel
import com.welterex.neo.platform.facade.workspace.NotificationSeverity
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade
import com.welterex.neo.plugin.engine.core.replay.ReplayChatSession
import com.welterex.neo.plugin.engine.serialization.EngineJournalJsonlCodec
import com.welterex.neo.ui.foundation.text.UiText

import kotlin.io.path.reader

import mu.KotlinLogging

/** Reads a saved JSONL journal and opens it in the replay viewer. */
internal class ReplayJournalImporter(
    private val viewModel: ChatViewModel,
    private val workspace: WorkspaceFacade,
    private val notifications: WorkspaceNotificationPort,
    private val resolveText: (UiText) -> String,
) {
    fun importAndReplay() {
        val file = workspace.openFileDialog(
            title = resolveText(UiText.Resource("chat.export.replayDialogTitle")),
            description = resolveText(UiText.Resource("chat.export.replayDialogDescription")),
            canChooseFiles = true,
            canChooseDirectories = false,
            extension = "jsonl",
        ) ?: return // null = user cancelled; not an error
        runCatching {
            // use closes the reader whether decoding and session building finish or throw. The
            // returned pair carries both the session and the origin out of the block.
            file.reader().use { reader ->
                val journal = EngineJournalJsonlCodec().decodeWithOrigin(reader)
                ReplayChatSession.buildReplaySession(journal.events) to journal.origin
            }
        }
            .onSuccess { (session, origin) -> viewModel.openReplay(session, origin) }
            .onFailure { error ->
                // Report a failed read or decode to the user.
                logger.warn(error) { "Replaying journal $file failed" }
                // The message resource takes two ordered arguments: the file name without its
                // directory, then the error text. The error text falls back to the exception's
                // class name when the error has no message.
                notifications.notify(
                    title = UiText.Resource("chat.export.replayFailed"),
                    message = UiText.Resource(
                        "chat.export.replayFailedMessage",
                        listOf(file.fileName.toString(), error.message ?: error::class.simpleName.orEmpty()),
                    ),
                    severity = NotificationSeverity.ERROR,
                )
            }
    }

    private companion object {
        private val logger = KotlinLogging.logger {}
    }
}
