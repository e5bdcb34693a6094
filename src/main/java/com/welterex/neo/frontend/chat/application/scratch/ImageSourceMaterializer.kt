/*
 * Resolves an image source to a local path: file paths pass straight through, links yield null,
 * and inline base64 is decoded, hashed and written to scratch storage. Naming the file after its
 * digest means identical bytes always map to the same file name.
 */
package com.welterex.neo.frontend.chat.application.scratch

import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.core.content.ImageFormat

import java.nio.file.Path
import java.security.MessageDigest

/**
 * Turns an [ImageSource] into a real local path. [ImageSource.File] passes through unchanged (no
 * copy, no probe); inline bytes are written to scratch storage under a SHA-256 content name.
 */
class ImageSourceMaterializer(private val store: ScratchFileStore) {

    /**
     * Returns the local path backing [source], or `null` when the source is a network
     * [ImageSource.Link] (neither a local file nor inline bytes).
     */
    suspend fun materialize(source: ImageSource): Result<Path?> = when (source) {
        is ImageSource.File -> Result.success(Path.of(source.path))
        is ImageSource.Link -> Result.success(null)
        is ImageSource.Inline -> materializeInline(source)
    }

    private suspend fun materializeInline(source: ImageSource.Inline): Result<Path> {
        // A decode failure returns early, so nothing is written for malformed base64.
        val bytes = decodeInlineImage(source).getOrElse { return Result.failure(it) }
        val digest = MessageDigest.getInstance(DIGEST_ALGORITHM).digest(bytes).toHexString()
        // The extension comes from the byte header, falling back to bin when no known format
        // matches.
        val extension = ImageFormat.ofHeader(bytes)?.extension ?: UNKNOWN_EXTENSION
        return store.writeNamed(ScratchContent.Bytes(bytes), "$digest.$extension")
    }

    private companion object {
        /** Hash used to name scratch files by their content. */
        const val DIGEST_ALGORITHM = "SHA-256"
    }
}
