/*
 * Stages dropped image bytes as a scratch file and wraps the written path in an image mention. The
 * attachment's declared MIME type is checked first. The bytes are written only when that type maps
 * to a known image format, so an unsupported type never reaches the scratch store.
 */
package com.welterex.neo.frontend.chat.application.mention

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.FrontendCoreFailures
import com.welterex.neo.frontend.chat.application.attachment.TransferAttachment
import com.welterex.neo.frontend.chat.application.scratch.ScratchContent
import com.welterex.neo.frontend.chat.application.scratch.ScratchFileStore
import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.core.content.ImageFormat

/**
 * Turns dropped image bytes into an [MessageMention.Image] by staging them in the
 * scratch directory under a name with the detected image extension.
 *
 * Returns the failure of [ScratchFileStore.write], or, when given non-image bytes, a
 * [com.welterex.neo.failure.FailureException] with
 * [com.welterex.neo.failure.FrontendCoreFailures.UnsupportedAttachmentFormat].
 */
class AttachImageBytesUseCase(private val scratchFiles: ScratchFileStore) {

    /**
     * On success the image source holds the written path as its URI and the MIME type taken from
     * the format, not copied from the attachment.
     */
    suspend operator fun invoke(attachment: TransferAttachment.Image): Result<MessageMention.Image> {
        // The format comes from the declared MIME type string, not from inspecting the bytes; an
        // unmapped type returns this failure at once.
        val format = ImageFormat.ofMimeType(attachment.mimeType) ?: return Result.failure(
            FailureException(
                FrontendCoreFailures.UnsupportedAttachmentFormat("Cannot attach content of type '${attachment.mimeType}': it is not a supported image format"),
            ),
        )
        // The detected format's extension becomes the suffix of the scratch file.
        return scratchFiles.write(ScratchContent.Bytes(attachment.bytes), suffix = ".${format.extension}").map { path ->
            MessageMention.Image(ImageSource.File(path = path.toString(), mimeType = format.mimeType))
        }
    }
}
