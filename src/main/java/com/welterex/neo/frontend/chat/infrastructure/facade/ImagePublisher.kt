/*
 * Carries out copy, save and open actions on chat images. A link source is handled through its URI
 * alone, as clipboard text or through the link use case. Other sources go through readImageBytes
 * or the materializer, each of which returns a Result. Any failure is routed to fail, which logs
 * it and posts an error notification. A null Result from readImageBytes or a cancelled save dialog
 * ends the action silently. One file-level logger serves all instances.
 */
package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.frontend.chat.application.port.WorkspaceNotificationPort
import com.welterex.neo.frontend.chat.application.scratch.ImageSourceMaterializer
import com.welterex.neo.frontend.chat.application.scratch.readImageBytes
import com.welterex.neo.frontend.chat.application.usecase.OpenChatLinkUseCase
import com.welterex.neo.platform.facade.clipboard.ClipboardPort
import com.welterex.neo.platform.facade.workspace.NotificationSeverity
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade
import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.core.content.ImageFormat
import com.welterex.neo.ui.foundation.text.UiText

import java.nio.file.Files

import mu.KotlinLogging

/** Image actions for copy, save and open. */
internal class ImagePublisher(
    private val clipboard: ClipboardPort,
    private val workspace: WorkspaceFacade,
    private val materializer: ImageSourceMaterializer,
    private val openLink: OpenChatLinkUseCase,
    private val notifications: WorkspaceNotificationPort,
    private val resolveText: (UiText) -> String,
) {
    /** Copy image bytes, or copy a URI verbatim when the image is only a link. */
    fun copy(source: ImageSource) {
        // Linked images have no bytes to capture: copy the URI verbatim so it can be pasted elsewhere.
        if (source is ImageSource.Link) {
            clipboard.write(source.uri)
            return
        }
        // Read the bytes locally, then place the image on the clipboard.
        readImageBytes(source)
            ?.onSuccess { clipboard.writeImage(it) }
            ?.onFailure { fail(COPY_FAILED_TITLE, it) }
    }

    /** Saves image bytes to a file chosen in a save dialog. */
    fun save(source: ImageSource) {
        // readImageBytes returns a nullable Result. On failure, getOrElse notifies and then leaves
        // save through the non-local return. A null Result falls through to the elvis and ends the
        // call with no notice.
        val bytes = readImageBytes(source)?.getOrElse {
            fail(SAVE_FAILED_TITLE, it)
            return
        } ?: return
        // Detect the real container so the default filename gets the right extension.
        val format = ImageFormat.ofHeader(bytes)
        // When the header is not recognized, ofHeader gives null, so both the dialog filter and
        // the default name "image.bin" use the fallback extension.
        val extension = format?.extension ?: "bin"
        val destination = workspace.saveFileDialog(
            title = resolveText(UiText.Resource("chat.export.imageDialogTitle")),
            description = resolveText(UiText.Resource("chat.export.imageDialogDescription")),
            extension = extension,
            defaultFileName = "image.$extension",
        ) ?: return // null = user cancelled; not an error worth reporting
        // The write and the refresh sit in one runCatching. A refresh that fails after a
        // successful write is therefore also reported as a save failure.
        runCatching {
            Files.write(destination, bytes)
            // Refresh the saved path in the workspace.
            workspace.refreshPath(destination)
        }.onFailure { fail(SAVE_FAILED_TITLE, it) }
    }

    suspend fun open(source: ImageSource) {
        // A link opens through the link handler rather than an editor tab.
        if (source is ImageSource.Link) {
            openLink(source.uri)
            return
        }
        // A successful materialization can still yield a null path; then nothing is opened and
        // nothing is reported.
        materializer.materialize(source)
            .onSuccess { path -> if (path != null) workspace.openInEditor(path) }
            .onFailure { fail(OPEN_FAILED_TITLE, it) }
    }

    /** Logs the failure and notifies the user with the given title. */
    private fun fail(title: UiText.Resource, error: Throwable) {
        // The log records the title's resource key rather than the resolved text.
        logger.warn(error) { "Image action failed: ${title.key}" }
        // Fall back to the class name when the error has no message.
        notifications.notify(title, UiText.Raw(error.message ?: error::class.simpleName.orEmpty()), NotificationSeverity.ERROR)
    }

    /**
     * The titles are shared constants, so every failure of one action reports under the same
     * resource key.
     */
    private companion object {
        private val COPY_FAILED_TITLE = UiText.Resource("chat.export.imageCopyFailed")
        private val SAVE_FAILED_TITLE = UiText.Resource("chat.export.imageSaveFailed")
        private val OPEN_FAILED_TITLE = UiText.Resource("chat.export.imageOpenFailed")
    }
}

private val logger = KotlinLogging.logger {}
