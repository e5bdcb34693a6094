/*
 * Builds mentions for paths the user picks and tells directories, images and other files apart by
 * looking at the file system. mentionOf checks for a directory first and hands any other path to
 * withImageFormat. That function reads a short header and asks imageMimeTypeOf for an image MIME
 * type. Blocking file access runs inside withContext on the given dispatcher, and read problems
 * are logged and leave a plain file mention instead of failing.
 */
package com.welterex.neo.frontend.chat.application.mention

import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.core.content.imageMimeTypeOf

import java.io.IOException
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * A [MessageMention.File] for [path], promoted to a [MessageMention.Image] by its detected
 * format, or a [MessageMention.Directory] when [path] denotes a directory; the file system
 * reads run on [dispatcher].
 */
suspend fun mentionOf(path: Path, dispatcher: CoroutineDispatcher = Dispatchers.IO): MessageMention {
    // Files.isDirectory returns false for a missing or inaccessible path, so such paths fall
    // through to the file branch.
    val isDirectory = withContext(dispatcher) { Files.isDirectory(path) }
    val reference = path.toString()
    if (isDirectory) return MessageMention.Directory(uri = reference)
    return MessageMention.File(reference).withImageFormat(dispatcher)
}

/**
 * This mention promoted to a [MessageMention.Image] when it is a [MessageMention.File] whose
 * header bytes name a supported image format. Non-file mentions and files whose format cannot
 * be told from their header are returned unchanged.
 */
suspend fun MessageMention.withImageFormat(dispatcher: CoroutineDispatcher = Dispatchers.IO): MessageMention =
    when (this) {
        // Directories, images and ranges pass through unchanged.
        is MessageMention.Directory, is MessageMention.Image, is MessageMention.Range -> this
        is MessageMention.File -> {
            // A null from either readHeader or imageMimeTypeOf keeps the mention a plain file.
            val mimeType = withContext(dispatcher) { readHeader(uri)?.let(::imageMimeTypeOf) }
            if (mimeType == null) this else MessageMention.Image(ImageSource.File(uri, mimeType))
        }
    }

/** Reads at most the first [HEADER_BYTE_COUNT] bytes at [uri], or null when it is not a valid or readable path. */
private fun readHeader(uri: String): ByteArray? {
    // Path.of rejects a malformed string with InvalidPathException, which is logged and turned
    // into null.
    val path = try {
        Path.of(uri)
    } catch (invalidPath: InvalidPathException) {
        logger.warn(invalidPath) { "Cannot read the attachment header: '$uri' is not a valid path" }
        return null
    }
    return try {
        // readNBytes stops at end of stream, so a file shorter than the header length yields a
        // shorter array rather than an error.
        Files.newInputStream(path).use { it.readNBytes(HEADER_BYTE_COUNT) }
    } catch (unreadable: IOException) {
        logger.warn(unreadable) { "Cannot read the attachment header of '$uri'; treating it as a plain file" }
        null
    }
}

/**
 * At most this many leading bytes are read, so the whole file is never loaded.
 */
private const val HEADER_BYTE_COUNT = 12
