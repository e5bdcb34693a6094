/*
 * The image formats a prompt can carry, known by MIME type, file extension and leading bytes.
 */
package com.welterex.neo.plugin.engine.core.content

enum class ImageFormat(val mimeType: String, val extension: String, private val magic: ByteArray) {
    PNG("image/png", "png", byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())),
    JPEG("image/jpeg", "jpg", byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())),
    GIF("image/gif", "gif", "GIF8".toByteArray()),
    WEBP("image/webp", "webp", "RIFF".toByteArray());

    private fun matches(header: ByteArray): Boolean =
        header.size >= magic.size && magic.indices.all { header[it] == magic[it] } &&
            // RIFF also starts WAV and AVI files: WEBP names itself at offset 8.
            (this != WEBP || header.size >= 12 && String(header, 8, 4, Charsets.US_ASCII) == "WEBP")

    companion object {
        /** The format whose signature starts [header], or null. */
        fun ofHeader(header: ByteArray): ImageFormat? = entries.firstOrNull { it.matches(header) }

        /** The format of [mimeType] (case and parameters ignored), or null. */
        fun ofMimeType(mimeType: String?): ImageFormat? {
            val base = mimeType?.substringBefore(';')?.trim()?.lowercase() ?: return null
            return entries.firstOrNull { it.mimeType == base }
        }
    }
}

/** The MIME type of the image whose leading bytes are [header], or null when it is no known image. */
fun imageMimeTypeOf(header: ByteArray): String? = ImageFormat.ofHeader(header)?.mimeType
