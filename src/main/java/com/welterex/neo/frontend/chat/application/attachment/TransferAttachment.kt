/*
 * Holds one resolved attachment: a file path, image bytes with a MIME type, an editor selection,
 * or large text.
 */
package com.welterex.neo.frontend.chat.application.attachment

import com.welterex.neo.platform.facade.files.EditorSelection

import java.nio.file.Path

/**
 * 附件 intake 的输出：解析后即刻可用的内容。
 *
 * 可携带文件路径、图片 bytes、编辑器选区或大文本。
 */
sealed interface TransferAttachment {
    class File(val path: Path) : TransferAttachment

    /**
     * Not a data class, so two images are equal only if they are the same instance.
     */
    class Image(val bytes: ByteArray, val mimeType: String) : TransferAttachment

    class EditorRange(val selection: EditorSelection) : TransferAttachment

    class LargeText(val text: String) : TransferAttachment
}
