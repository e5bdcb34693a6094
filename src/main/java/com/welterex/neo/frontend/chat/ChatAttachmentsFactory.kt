/*
 * Registers an editor-selection action that turns each editor selection into a range mention
 * passed to attachRange, then builds the attachment use cases around one ScratchFileStore tied to
 * the workspace lifetime. Both image and text mention resolution write through that shared store.
 * Clipboard reads, drag-and-drop completion, file dialogs and the focused file come from the
 * workspace context and mention candidates. Resolution failures surface as warning notifications.
 */
package com.welterex.neo.frontend.chat

import com.welterex.neo.frontend.chat.application.mention.AttachImageBytesUseCase
import com.welterex.neo.frontend.chat.application.mention.AttachTextUseCase
import com.welterex.neo.frontend.chat.application.mention.rangeMentionOf
import com.welterex.neo.frontend.chat.application.port.WorkspaceNotificationPort
import com.welterex.neo.frontend.chat.application.scratch.ScratchFileStore
import com.welterex.neo.frontend.chat.application.usecase.AttachmentUseCases
import com.welterex.neo.frontend.chat.application.usecase.DropAttachmentUseCase
import com.welterex.neo.frontend.chat.application.usecase.PasteAttachmentUseCase
import com.welterex.neo.frontend.chat.application.usecase.PickAttachmentFileUseCase
import com.welterex.neo.frontend.chat.application.usecase.ResolveAttachmentMentionsUseCase
import com.welterex.neo.frontend.chat.infrastructure.facade.FacadeMentionCandidates
import com.welterex.neo.platform.facade.workspace.NotificationSeverity
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.ui.foundation.text.UiText

/** 组装聊天上下文边 — 附件、编辑器选区范围引用与文件挑选 — 并把它们交付为一个 [AttachmentUseCases] 元组。 */
internal class ChatAttachmentsFactory(
    private val ctx: WorkspaceContext,
    private val mentionCandidates: FacadeMentionCandidates,
    private val notifications: WorkspaceNotificationPort,
    private val resolveText: (UiText) -> String,
    private val attachRange: (MessageMention.Range) -> Unit,
) {
    /**
     * Has a side effect beyond the returned value: each call registers the selection action again
     * under the same id and builds a fresh scratch store.
     */
    fun create(): AttachmentUseCases {
        // The label is a lambda, so resolveText runs each time the label is read rather than once
        // here.
        ctx.ui.editorSelectionAction(
            id = ATTACH_SELECTION_ACTION_ID,
            text = { resolveText(ATTACH_SELECTION_ACTION_TEXT) },
            onPerform = { selection -> attachRange(rangeMentionOf(selection)) },
        )
        // A single store instance is shared by the image and text attach use cases, and its
        // lifetime is the workspace's.
        val scratchFiles = ScratchFileStore(ctx.lifetime)
        val attachImage = AttachImageBytesUseCase(scratchFiles)
        val attachText = AttachTextUseCase(scratchFiles)
        // onFailure wraps the raw failure detail as UiText.Raw under the fixed failure title at
        // WARNING severity, and pickFile resolves its title and description UiText before opening
        // the dialog.
        return AttachmentUseCases(
            drop = DropAttachmentUseCase(),
            paste = PasteAttachmentUseCase(ctx.facade.clipboard::read),
            resolveMentions = ResolveAttachmentMentionsUseCase(
                attachImage = attachImage::invoke,
                attachText = attachText::invoke,
                reportFailure = { detail ->
                    notifications.notify(ATTACH_FAILURE_TITLE, UiText.Raw(detail), NotificationSeverity.WARNING)
                },
            ),
            pickFile = PickAttachmentFileUseCase { title, description, canChooseFiles, canChooseDirectories ->
                ctx.workspace.openFileDialog(resolveText(title), resolveText(description), canChooseFiles, canChooseDirectories)
            },
            focusedFile = mentionCandidates::focusedFile,
            dropConsumed = ctx.facade.dragAndDrop::dropConsumed,
        )
    }

    /**
     * The action id is the key the editor action is registered under; the two resources are
     * resolved through resolveText at use time.
     */
    private companion object {
        const val ATTACH_SELECTION_ACTION_ID = "Neo.AttachEditorSelection"
        val ATTACH_SELECTION_ACTION_TEXT = UiText.Resource("action.addSelectionToChat")
        val ATTACH_FAILURE_TITLE = UiText.Resource("attachment.failed")
    }
}
