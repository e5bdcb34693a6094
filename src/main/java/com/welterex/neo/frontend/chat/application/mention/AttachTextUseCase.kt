/*
 * Stages dropped large text as a scratch file with a text suffix and wraps the written path in a
 * file mention; a failed write is returned unchanged as the result.
 */
package com.welterex.neo.frontend.chat.application.mention

import com.welterex.neo.frontend.chat.application.attachment.TransferAttachment
import com.welterex.neo.frontend.chat.application.scratch.ScratchContent
import com.welterex.neo.frontend.chat.application.scratch.ScratchFileStore
import com.welterex.neo.plugin.engine.api.model.MessageMention

/**
 * Turns dropped large text into a [MessageMention.File] by staging it in the scratch
 * directory as a text file.
 *
 * Returns the failure of [ScratchFileStore.write] when the text cannot be staged.
 */
class AttachTextUseCase(private val scratchFiles: ScratchFileStore) {

    /**
     * The mention's reference is the string form of the path the store returns.
     */
    suspend operator fun invoke(attachment: TransferAttachment.LargeText): Result<MessageMention.File> =
        scratchFiles.write(ScratchContent.Text(attachment.text), suffix = TEXT_SUFFIX).map { MessageMention.File(it.toString()) }

    private companion object {
        /**
         * Gives every staged text a text extension.
         */
        const val TEXT_SUFFIX = ".txt"
    }
}
