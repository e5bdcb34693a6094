/*
 * Models what attachment handling decided: attach parsed items, insert text, or pass nothing
 * further.
 */
package com.welterex.neo.frontend.chat.application.attachment

/**
 * 附件处理的结果。
 *
 * - [Attach]：携带附件。
 * - [InsertText]：插入文本。
 * - [None]：无需进一步传递。
 */
sealed interface AttachmentIntent {
    data class Attach(val attachments: List<TransferAttachment>) : AttachmentIntent

    data class InsertText(val text: String) : AttachmentIntent

    data object None : AttachmentIntent
}
