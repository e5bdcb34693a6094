/*
 * Builds ACP image content blocks and loads local image files for inlining. Byte input is
 * base64-encoded and forwarded to the string overload, which alone constructs the block. File
 * reads are size-capped and report every failure as null.
 */
package com.welterex.neo.plugin.backend.acp.prompt

import com.agentclientprotocol.sdk.spec.AcpSchema
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val IMAGE_CONTENT_TYPE = "image"

/** Base64-encodes [bytes] into an ACP `image` content block, optionally carrying [uri]. */
fun toImageContent(bytes: ByteArray, mimeType: String, uri: String? = null): AcpSchema.ImageContent =
    toImageContent(Base64.getEncoder().encodeToString(bytes), mimeType, uri)

/** Builds an ACP `image` content block from data already given as a base64 string. */
fun toImageContent(base64: String, mimeType: String, uri: String? = null): AcpSchema.ImageContent =
    AcpSchema.ImageContent(IMAGE_CONTENT_TYPE, base64, mimeType, uri, null, null)

/** Reads the file at [uri] on the IO dispatcher; null when the path is invalid, unreadable or too large. */
suspend fun readInlineImageBytes(uri: String): ByteArray? = withContext(Dispatchers.IO) {
    // An unparsable path becomes null instead of an exception, so callers see one outcome for all
    // failures.
    val path = runCatching { Path.of(uri) }.getOrNull() ?: return@withContext null
    val size = runCatching { Files.size(path) }.getOrNull() ?: return@withContext null
    // Size is checked before reading, so a 20 MiB file is never loaded, while one of exactly 16
    // MiB passes.
    if (size > MAX_INLINE_IMAGE_BYTES) return@withContext null
    // The file can change or vanish between the size check and the read; any read error then also
    // yields null.
    runCatching { Files.readAllBytes(path) }.getOrNull()
}
