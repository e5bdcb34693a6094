/*
 * Converts between ACP content blocks and the engine's prompt model, in both directions. Incoming
 * blocks become a one-segment user message chunk, with `mentionOf` choosing the mention kind from
 * the MIME type. Outgoing prompt segments become blocks. The backend's capabilities decide whether
 * images and ranges are sent inline or as resource links. `displayName` gives the label for both
 * mention segments and links.
 */
package com.welterex.neo.plugin.backend.acp.prompt

import com.welterex.neo.plugin.backend.acp.content.toImageSource
import com.welterex.neo.plugin.backend.registry.BackendCapabilities
import com.welterex.neo.plugin.backend.registry.BackendCapability
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.PromptSegment
import com.agentclientprotocol.sdk.spec.AcpSchema

private const val DIRECTORY_MIME_TYPE = "inode/directory"
private const val IMAGE_MIME_TYPE_PREFIX = "image/"
private const val RESOURCE_CONTENT_TYPE = "resource"
private const val INLINE_IMAGE_NAME = "image"
/**
 * 16 × 1024 × 1024 = 16,777,216 bytes.
 */
internal const val MAX_INLINE_IMAGE_BYTES = 16L * 1024L * 1024L

fun AcpSchema.ContentBlock.toUserMessageChunk(meta: Map<String, Any>? = null): BackendEvent.UserMessageChunk? {
    // A text resource wins over an image reading of the same `Resource`. If neither reading
    // applies, or the block type is unhandled, the segment is null and no chunk is returned.
    val segment = when (this) {
        is AcpSchema.TextContent -> PromptSegment.Text(text())
        is AcpSchema.ResourceLink -> mentionOf(uri(), mimeType()).toSegment()
        is AcpSchema.Resource -> (resource() as? AcpSchema.TextResourceContents)
            ?.let { mentionOf(it.uri(), it.mimeType()).toSegment() }
            ?: this.toImageSource()?.let { MessageMention.Image(it).toSegment() }

        is AcpSchema.ImageContent -> this.toImageSource()?.let { MessageMention.Image(it).toSegment() }
        else -> null
    }
    return segment?.let { BackendEvent.UserMessageChunk(listOf(it), meta) }
}

private fun MessageMention.toSegment(): PromptSegment.Mention {
    return PromptSegment.Mention(text = displayName(this), mention = this)
}

/**
 * Order matters: "inode/directory" is checked before the "image/" prefix. Any other MIME type, or
 * none, first tries to parse the URI as a range and only then becomes a plain file. For example,
 * "image/png" gives an image, while a null type with no range URI gives a file.
 */
private fun mentionOf(uri: String, mimeType: String?): MessageMention = when {
    mimeType == DIRECTORY_MIME_TYPE -> MessageMention.Directory(uri)
    mimeType?.startsWith(IMAGE_MIME_TYPE_PREFIX) == true -> MessageMention.Image(ImageSource.File(uri, mimeType))
    else -> parseRangeUri(uri) ?: MessageMention.File(uri)
}

/**
 * Empty text segments are dropped, and so are mentions whose conversion yields null, such as
 * inline images the backend cannot take.
 */
internal suspend fun Prompt.toContentBlocks(capabilities: BackendCapabilities): List<AcpSchema.ContentBlock> =
    segments.mapNotNull { segment ->
        when (segment) {
            is PromptSegment.Text -> segment.text.takeIf { it.isNotEmpty() }?.let { AcpSchema.TextContent(it) }
            is PromptSegment.Mention -> segment.mention.toContentBlock(capabilities)
        }
    }

private suspend fun MessageMention.toContentBlock(capabilities: BackendCapabilities): AcpSchema.ContentBlock? =
    when (this) {
        is MessageMention.Range -> toRangeBlock(capabilities)
        is MessageMention.File -> resourceLink(this, uri)
        is MessageMention.Directory -> resourceLink(this, uri, mimeType = DIRECTORY_MIME_TYPE)
        is MessageMention.Image -> toImageBlock(capabilities)
    }

// File images fall back to a resource link when they can't be inlined.
private suspend fun MessageMention.Image.toImageBlock(capabilities: BackendCapabilities): AcpSchema.ContentBlock? {
    val imagesSupported = capabilities.supports(BackendCapability.PromptImage)
    return when (val image = source) {
        is ImageSource.File -> {
            // Bytes are read only when the backend supports images. A failed read or conversion
            // falls back to a link carrying the path and MIME type.
            val bytes = if (imagesSupported) readInlineImageBytes(image.path) else null
            bytes?.let { toImageContent(it, image.mimeType, image.path) }
                ?: resourceLink(this, image.path, image.mimeType)
        }

        is ImageSource.Inline -> if (imagesSupported) toImageContent(image.base64, image.mimeType) else null
        is ImageSource.Link -> resourceLink(this, image.uri, image.mimeType)
    }
}

private suspend fun MessageMention.Range.toRangeBlock(capabilities: BackendCapabilities): AcpSchema.ContentBlock {
    // Without embedded-context support, the range is sent only as a link to its range URI.
    if (!capabilities.supports(BackendCapability.PromptEmbeddedContext)) {
        return resourceLink(this, toRangeUri())
    }

    // A range whose text can't be read also degrades to a link, not an error.
    val text = readRangeText(this) ?: return resourceLink(this, toRangeUri())
    return AcpSchema.Resource(
        RESOURCE_CONTENT_TYPE,
        AcpSchema.TextResourceContents(text, toRangeUri(), null),
        null,
        null,
    )
}

private fun displayName(mention: MessageMention): String = when (mention) {
    is MessageMention.Range -> "${mention.uri.fileName()}:${mention.start.line}:${mention.end.line}"
    is MessageMention.File -> mention.uri.fileName()
    is MessageMention.Directory -> mention.uri.fileName()
    is MessageMention.Image -> when (val image = mention.source) {
        is ImageSource.File -> image.path.fileName()
        is ImageSource.Link -> image.uri.fileName()
        is ImageSource.Inline -> INLINE_IMAGE_NAME
    }
}

/**
 * "/a/b.txt" gives "b.txt". A trailing slash leaves an empty tail, so "/a/dir/" is returned whole.
 */
private fun String.fileName(): String =
    substringAfterLast('/').ifEmpty { this }

/**
 * The name comes from the mention, while the URI is passed separately because it can differ from
 * the mention's own, as with range URIs or image paths.
 */
private fun resourceLink(mention: MessageMention, uri: String, mimeType: String? = null): AcpSchema.ResourceLink {
    return AcpSchema.ResourceLink(
        "resource_link",
        displayName(mention),
        uri,
        null,
        null,
        mimeType,
        null,
        null,
        null,
    )
}
