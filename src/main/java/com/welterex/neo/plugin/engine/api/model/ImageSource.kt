package com.welterex.neo.plugin.engine.api.model

// --- Image Content ---

/**
 * Typed image data.
 */
sealed interface ImageSource {
    /**
     * MIME type known when this source was constructed, or `null` when unknown.
     */
    val mimeType: String?

    /** Raw image bytes, base64 encoded. */
    data class Inline(
        val base64: String,
        override val mimeType: String,
    ) : ImageSource

    /**
     * Path referencing an image file.
     */
    data class File(
        val path: String,
        override val mimeType: String,
    ) : ImageSource

    /**
     * Remote URL. [mimeType] may be `null` when unknown.
     */
    data class Link(
        val uri: String,
        override val mimeType: String?,
    ) : ImageSource
}
