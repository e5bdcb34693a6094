/*
 * Turns a list of transfer attachments into message mentions, keeping input order and handling
 * them one after another. Images and large text go through the injected suspend functions. When
 * one of those fails, its failure detail goes to reportFailure and that attachment is dropped, so
 * one bad attachment never stops the rest. File and editor-range attachments each always yield
 * exactly one mention.
 */
package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.failure.toFailure
import com.welterex.neo.frontend.chat.application.attachment.TransferAttachment
import com.welterex.neo.frontend.chat.application.mention.mentionOf
import com.welterex.neo.frontend.chat.application.mention.rangeMentionOf
import com.welterex.neo.plugin.engine.api.model.MessageMention
import java.nio.file.Path
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/** Converts attachments into message mentions, reporting failures. */
class ResolveAttachmentMentionsUseCase(
    private val attachImage: suspend (TransferAttachment.Image) -> Result<MessageMention.Image>,
    private val attachText: suspend (TransferAttachment.LargeText) -> Result<MessageMention.File>,
    private val reportFailure: (String) -> Unit,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {

    /** Resolves each attachment, reporting and dropping those that fail. */
    suspend operator fun invoke(attachments: List<TransferAttachment>): List<MessageMention> =
        attachments.flatMap { attachment -> mentionsOf(attachment) }

    /**
     * Returns zero or one mention per attachment so invoke can flatten the results. The when is
     * used as a value, so it must cover every TransferAttachment kind. File mentions get the
     * injected dispatcher, which defaults to Dispatchers.IO.
     */
    private suspend fun mentionsOf(attachment: TransferAttachment): List<MessageMention> =
        when (attachment) {
            is TransferAttachment.File -> listOf(mentionOf(attachment.path, dispatcher))
            is TransferAttachment.Image -> reported(attachImage(attachment))
            is TransferAttachment.LargeText -> reported(attachText(attachment))
            is TransferAttachment.EditorRange -> listOf(rangeMentionOf(attachment.selection))
        }

    /** Keeps a successful mention or reports the failure and drops it. */
    private fun reported(result: Result<MessageMention>): List<MessageMention> =
        result.fold(
            onSuccess = { mention -> listOf(mention) },
            onFailure = { failure ->
                reportFailure(failure.toFailure().detail)
                emptyList()
            },
        )
}
