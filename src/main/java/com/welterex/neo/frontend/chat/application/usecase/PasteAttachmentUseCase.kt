/*
 * Maps the clipboard contents to an attachment intent, trying attachments first and then text.
 */
package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.frontend.chat.application.attachment.AttachmentIntent
import com.welterex.neo.frontend.chat.application.attachment.transferAttachmentOf
import com.welterex.neo.frontend.chat.application.attachment.transferTextOf

import java.awt.datatransfer.Transferable

/**
 * Decides what a paste does: attachments decoded from the clipboard win over text; otherwise
 * the clipboard text is inserted, and with neither nothing happens. Decoding failures count as
 * no attachments or no text.
 */
class PasteAttachmentUseCase(private val readClipboard: () -> Transferable?) {
    operator fun invoke(): AttachmentIntent {
        val contents = readClipboard() ?: return AttachmentIntent.None
        // A decoding exception is swallowed into an empty list, so the paste falls through to the
        // text check.
        val attachments = runCatching { transferAttachmentOf(contents) }.getOrDefault(emptyList())
        if (attachments.isNotEmpty()) return AttachmentIntent.Attach(attachments)
        val text = runCatching { transferTextOf(contents) }.getOrNull()
        // Only null means no text: an empty clipboard string still yields InsertText with "".
        return if (text != null) AttachmentIntent.InsertText(text) else AttachmentIntent.None
    }
}
