/*
 * Exports a diagnostics ZIP in three steps. The save dialog picks the target, the view model
 * writes the archive, and its callbacks turn the outcome into an INFO or ERROR notification.
 * isAvailable mirrors the view model's exporting flag so callers can withhold the action while an
 * export is running.
 */
package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.frontend.chat.application.port.WorkspaceNotificationPort
import com.welterex.neo.frontend.chat.presentation.viewmodel.ChatViewModel
import com.welterex.neo.platform.facade.workspace.NotificationSeverity
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade
import com.welterex.neo.ui.foundation.text.UiText
import java.nio.file.Path
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Exports support diagnostics as a ZIP to a file chosen via the OS save dialog and reports the
 * outcome as a workspace notification.
 */
internal class DiagnosticsExporter(
    private val viewModel: ChatViewModel,
    private val workspace: WorkspaceFacade,
    private val notifications: WorkspaceNotificationPort,
    private val resolveText: (UiText) -> String,
) {
    /**
     * export itself never reads this flag, so a caller must check it to avoid starting a second
     * export.
     */
    val isAvailable: Boolean
        get() = !viewModel.exportingDiagnostics.value

    fun export() {
        // A null result from the dialog ends the export before the view model is called, and no
        // notification is shown.
        val target = workspace.saveFileDialog(
            title = resolveText(UiText.Resource("chat.export.debugDialogTitle")),
            description = resolveText(UiText.Resource("chat.export.debugDialogDescription")),
            extension = "zip",
            defaultFileName = defaultFileName(),
        ) ?: return
        // Writing and error handling belong to the view model. This method supplies only the
        // target and what to show for each outcome, and which thread runs the callbacks is up to
        // the view model.
        viewModel.exportDiagnostics(
            target = target,
            onSaved = { written ->
                notifications.notify(
                    title = UiText.Resource("chat.export.debugSaved"),
                    message = UiText.Resource("chat.export.debugSavedMessage", listOf(written.fileName.toString())),
                    severity = NotificationSeverity.INFO,
                )
            },
            onFailure = {
                notifications.notify(
                    title = UiText.Resource("chat.export.debugFailed"),
                    message = UiText.Resource("chat.export.debugWriteFailed"),
                    severity = NotificationSeverity.ERROR,
                )
            },
        )
    }

    /**
     * This uses the same timestamp pattern as the chat dump, giving names such as
     * neo-debug-info_yyyyMMdd_HHmmss.zip.
     */
    private fun defaultFileName(): String {
        val timestamp = LocalDateTime.now().format(FILE_TIMESTAMP_FORMATTER)
        return "neo-debug-info_$timestamp.zip"
    }

    private companion object {
        val FILE_TIMESTAMP_FORMATTER: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
    }
}
