package com.welterex.neo.frontend.chat.application.usecase

import java.awt.Component
import java.nio.file.Path

/**
 * The attachment-related use cases the paste / drop / mention / file-picker
 * handlers run through, bundled so those handlers get narrow, use-case-only
 * dependencies instead of depending broadly on every use case.
 *
 * This also groups [dropConsumed]/[focusedFile] together, so the handlers
 * depend on one object for the drop-consumption callback and the active-file
 * lookup as well.
 */
class AttachmentUseCases(
    val drop: DropAttachmentUseCase,
    val paste: PasteAttachmentUseCase,
    val resolveMentions: ResolveAttachmentMentionsUseCase,
    val pickFile: PickAttachmentFileUseCase,
    /**
     * Returns the active editor's file. Defaults to "no active file";
     * whoever creates this bundle supplies the real lookup.
     */
    val focusedFile: () -> Path? = { null },
    /**
     * Called with the component a drop was handled on, so the drop can be
     * marked as consumed. Defaults to a no-op; whoever creates this bundle
     * supplies the real wiring.
     */
    val dropConsumed: (Component) -> Unit = {},
)
