/*
 * Turns ACP image content, resource links and blob resources into one of three ImageSource forms.
 * It checks, in order, for inline data, then a local path, then any remaining uri. Whether a uri
 * counts as local is decided by localPath, and anything it rejects falls through to a Link.
 */
package com.welterex.neo.plugin.backend.acp.content

import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.agentclientprotocol.sdk.spec.AcpSchema
import java.net.URI
import java.nio.file.Path

private const val FILE_SCHEME = "file:"

private const val IMAGE_MIME_TYPE_PREFIX = "image/"

/**
 * Normalises an ACP [AcpSchema.ContentBlock] carrying an image into an [ImageSource], or `null`
 * when it is not an image (or carries no usable reference).
 *
 * Inline data is preferred; otherwise the uri is classified: an absolute local path or
 * `file:` URI becomes [File][ImageSource.File], anything else a [Link][ImageSource.Link].
 * A non-image block yields `null`.
 *
 * @return the image reference, or `null` for non-image content.
 */
fun AcpSchema.ContentBlock.toImageSource(): ImageSource? = when (this) {
    is AcpSchema.ImageContent -> imageSource(data(), mimeType(), uri())

    is AcpSchema.ResourceLink -> mimeType()
        ?.takeIf(String::isImage)
        ?.let { mime -> localPath(uri())?.let { ImageSource.File(it, mime) } ?: ImageSource.Link(uri(), mime) }

    is AcpSchema.Resource -> (resource() as? AcpSchema.BlobResourceContents)
        ?.let { contents -> contents.mimeType()?.takeIf(String::isImage)?.let { imageSource(contents.blob(), it, contents.uri()) } }

    else -> null
}

/**
 * Empty data counts as absent, so a block with data "" and a uri still yields File or Link. Null
 * comes back only when data and uri are both missing.
 */
private fun imageSource(data: String?, mimeType: String, uri: String?): ImageSource? = when {
    !data.isNullOrEmpty() -> ImageSource.Inline(data, mimeType)
    // Calling localPath a second time gives the same result for the same string, so the non-null
    // assertion holds.
    localPath(uri) != null -> ImageSource.File(localPath(uri)!!, mimeType)
    uri != null -> ImageSource.Link(uri, mimeType)
    else -> null
}

/**
 * A file: URI that fails conversion gives null rather than throwing, so it becomes a Link. A
 * relative string such as images/a.png parses but is not absolute, so it is also a Link.
 */
private fun localPath(uri: String?): String? = when {
    uri == null -> null
    uri.startsWith(FILE_SCHEME) -> runCatching { Path.of(URI(uri)).toString() }.getOrNull()
    else -> runCatching { Path.of(uri) }.getOrNull()?.takeIf { it.isAbsolute }?.toString()
}

/**
 * The prefix check is case-sensitive, so "IMAGE/PNG" is not treated as an image.
 */
private fun String.isImage(): Boolean = startsWith(IMAGE_MIME_TYPE_PREFIX)
