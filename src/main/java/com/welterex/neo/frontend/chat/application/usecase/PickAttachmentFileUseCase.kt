/*
 * Asks the injected dialog function for one path, passing fixed resource texts and flags.
 */
package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.ui.foundation.text.UiText

import java.nio.file.Path

/**
 * Opens the file dialog for picking an attachment, with a title and description taken from
 * UiText resources; both files and directories can be chosen. Returns the dialog's choice, or null.
 */
class PickAttachmentFileUseCase(
    private val openFileDialog: (title: UiText, description: UiText, chooseFiles: Boolean, chooseDirectories: Boolean) -> Path?,
) {
    /**
     * The arguments are positional, so their order must match the lambda's title, description,
     * files and directories parameters.
     */
    operator fun invoke(): Path? = openFileDialog(
        TITLE,
        DESCRIPTION,
        CAN_CHOOSE_FILES,
        CAN_CHOOSE_DIRECTORIES,
    )

    /**
     * The resources are created once for the class, not per call. Both flags are true, so either a
     * file or a folder can be picked.
     */
    private companion object {
        private val TITLE = UiText.Resource("attachment.pickTitle")
        private val DESCRIPTION = UiText.Resource("attachment.pickDescription")
        private const val CAN_CHOOSE_FILES = true
        private const val CAN_CHOOSE_DIRECTORIES = true
    }
}
