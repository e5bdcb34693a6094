/*
 * Publishes a chat dump and can later save it to disk. publish copies the text to the clipboard,
 * hands it to onOffer, then raises a notification whose button passes that same text to onSave.
 * saveToFile asks for a target through the save dialog, writes the text there and refreshes the
 * workspace path. Failures go to onSaveFailed rather than being thrown.
 */
package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.frontend.chat.application.port.WorkspaceNotificationButton
import com.welterex.neo.frontend.chat.application.port.WorkspaceNotificationPort
import com.welterex.neo.platform.facade.clipboard.ClipboardPort
import com.welterex.neo.platform.facade.workspace.NotificationSeverity
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade
import com.welterex.neo.ui.foundation.text.UiText
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import kotlin.io.path.writeText
import mu.KotlinLogging

/**
 * Sends a chat JSON dump two places at once: the clipboard and an INFO notification offering
 * "Save to File…".
 */
internal class ChatDumpPublisher(
    private val clipboard: ClipboardPort,
    private val workspace: WorkspaceFacade,
    private val notifications: WorkspaceNotificationPort,
    private val resolveText: (UiText) -> String,
    private val onSave: (String) -> Unit,
    private val onOffer: (String) -> Unit,
    private val onSaveFailed: (UiText) -> Unit,
) {
    /**
     * The clipboard is written before anything else, so the dump is already copied even if onOffer
     * or the notification call throws.
     */
    fun publish(dump: String) {
        clipboard.write(dump)
        onOffer(dump)
        notifications.notify(
            title = UiText.Resource("chat.export.copied"),
            message = UiText.Resource("chat.export.copiedMessage"),
            severity = NotificationSeverity.INFO,
            // The notification carries a single "Save to File…" action; clicking it saves this captured dump.
            buttons = listOf(
                WorkspaceNotificationButton(
                    text = UiText.Resource("chat.export.saveToFile"),
                    onPerform = { onSave(dump) },
                ),
            ),
        )
    }

    /** Writes [dump] to a file chosen via the OS save dialog. */
    fun saveToFile(dump: String) {
        // If the dialog yields null, the method returns without writing anything or reporting a
        // failure.
        val target = workspace.saveFileDialog(
            title = resolveText(UiText.Resource("chat.export.dialogTitle")),
            description = resolveText(UiText.Resource("chat.export.dialogDescription")),
            extension = "json",
            defaultFileName = defaultFileName(),
        ) ?: return
        // Any exception from the write or the refresh is logged and reported through onSaveFailed
        // instead of propagating. refreshPath runs only after writeText succeeds, and writeText
        // with default options replaces an existing file's contents.
        runCatching {
            target.writeText(dump)
            workspace.refreshPath(target)
        }.onFailure {
            logger.error(it) { "Chat export file write failed" }
            onSaveFailed(UiText.Resource("chat.export.failed"))
        }
    }

    /**
     * The suggested name uses local time at one-second resolution, for example
     * chat_yyyyMMdd_HHmmss.json, so two saves within the same second suggest the same name.
     */
    private fun defaultFileName(): String {
        val timestamp = LocalDateTime.now().format(FILE_TIMESTAMP_FORMATTER)
        return "chat_$timestamp.json"
    }

    private companion object {
        val logger = KotlinLogging.logger {}
        val FILE_TIMESTAMP_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
    }
}
