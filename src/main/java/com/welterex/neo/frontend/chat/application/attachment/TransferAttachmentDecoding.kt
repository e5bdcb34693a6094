/*
 * Turns an AWT clipboard or drag-and-drop Transferable into attachments, trying a file list first,
 * then raw image bytes, then a rendered image, then long text. Every flavor read goes through
 * readData, which logs read failures and returns null instead, so each stage that finds nothing
 * falls through to the next rather than throwing. A rendered image is drawn onto an ARGB raster
 * and written as PNG. Text counts only when it spans enough lines, and an editor selection offered
 * alongside it replaces the text with a range.
 */
package com.welterex.neo.frontend.chat.application.attachment

import com.welterex.neo.platform.facade.files.EDITOR_SELECTION_FLAVOR
import com.welterex.neo.platform.facade.files.EditorSelection
import com.welterex.neo.platform.facade.files.EditorSelectionTransfer

import java.awt.Graphics2D
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

import javax.imageio.ImageIO

import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/** The primary MIME type an image flavor carries. */
private const val IMAGE_PRIMARY_TYPE = "image"

private const val PNG_MIME_TYPE = "image/png"

private const val PNG_WRITER_FORMAT = "png"

/**
 * Compared against lineCount, so "a\nb\nc\nd\ne\n" counts as 5 lines and qualifies, while four
 * lines produce no attachment.
 */
const val MIN_ATTACHED_TEXT_LINES = 5

/**
 * Decodes a transferred clipboard payload into the attachments the adapter can place: the files it names when it
 * names any, otherwise a single inline image, otherwise, for a text of at least [MIN_ATTACHED_TEXT_LINES] lines,
 * a single [TransferAttachment.EditorRange] when the editor supplied a selection or a single
 * [TransferAttachment.LargeText] when it did not.
 *
 * Images read as an `imageFlavor` rendering are re-encoded to PNG.
 */
fun transferAttachmentOf(transferable: Transferable): List<TransferAttachment> =
    readFiles(transferable).ifEmpty {
        // Without an image, a long text block is tried instead.
        listOfNotNull(readImageBytes(transferable) ?: readLargeText(transferable))
    }

private fun readLargeText(transferable: Transferable): TransferAttachment? {
    val text = transferTextOf(transferable) ?: return null
    // A null here leaves the caller's listOfNotNull empty, so short text yields no attachment at
    // all.
    if (lineCount(text) < MIN_ATTACHED_TEXT_LINES) return null
    // When the editor supplied a selection alongside the text, the range is attached instead of the raw text.
    val selection = readEditorSelection(transferable)
    return if (selection != null) TransferAttachment.EditorRange(selection) else TransferAttachment.LargeText(text)
}

private fun readEditorSelection(transferable: Transferable): EditorSelection? {
    // Checking support first skips the read, and the warning readData would log, when no editor
    // selection is offered.
    if (!transferable.isDataFlavorSupported(EDITOR_SELECTION_FLAVOR)) return null
    // A payload of any other type yields null, so plain LargeText is attached instead.
    return (readData(transferable, EDITOR_SELECTION_FLAVOR) as? EditorSelectionTransfer)?.selection
}

/**
 * Counts a trailing newline as closing the last line rather than opening an empty one.
 */
private fun lineCount(text: String): Int =
    text.removeSuffix("\n").lines().size

/**
 * The transferable's plain text, when it offers any.
 */
fun transferTextOf(transferable: Transferable): String? {
    if (!transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) return null
    return readData(transferable, DataFlavor.stringFlavor) as? String
}

private fun readFiles(transferable: Transferable): List<TransferAttachment.File> {
    if (!transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return emptyList()
    val data = readData(transferable, DataFlavor.javaFileListFlavor) ?: return emptyList()
    // A null or non-list payload yields no files, so the caller goes on to images and text.
    val files = data as? List<*> ?: return emptyList()
    // Non-File entries are dropped; if none remain, the empty list still lets ifEmpty try images
    // and text.
    return files.filterIsInstance<File>().map { TransferAttachment.File(it.toPath()) }
}

/**
 * Reads an image the transferable carries: first as the raw bytes of an image flavor, then as a rendered image
 * re-encoded to PNG.
 */
private fun readImageBytes(transferable: Transferable): TransferAttachment.Image? =
    readFlavorBytes(transferable) ?: readRenderedBytes(transferable)

private fun readFlavorBytes(transferable: Transferable): TransferAttachment.Image? {
    // The first qualifying flavor in the transferable's own flavor order is used.
    val flavor = imageFlavor(transferable) ?: return null
    val data = readData(transferable, flavor) ?: return null
    val bytes = when (data) {
        is InputStream -> readStream(data) ?: return null
        is ByteArray -> data
        else -> return null
    }
    // Empty bytes fall through to the rendered-image path instead of attaching an empty image.
    if (bytes.isEmpty()) return null
    // Only the primary type and subtype are kept, so MIME parameters such as the representation
    // class are dropped, giving e.g. "image/png".
    return TransferAttachment.Image(bytes, mimeType = "${flavor.primaryType}/${flavor.subType}")
}

/**
 * An `imageFlavor` rendering promises no particular encoding, so it is re-encoded to PNG.
 */
private fun readRenderedBytes(transferable: Transferable): TransferAttachment.Image? {
    if (!transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) return null
    val image = readData(transferable, DataFlavor.imageFlavor) as? Image ?: return null
    val bytes = encodePng(image) ?: return null
    return TransferAttachment.Image(bytes, mimeType = PNG_MIME_TYPE)
}

private fun encodePng(image: Image): ByteArray? {
    // With no observer, an image that has not finished loading reports -1, which the size check
    // below rejects.
    val width = image.getWidth(null)
    val height = image.getHeight(null)
    if (width <= 0 || height <= 0) {
        logger.warn { "Ignoring a transferable image of size ${width}x$height" }
        return null
    }
    return try {
        // `TYPE_INT_ARGB` keeps a screenshot padded with transparency transparent instead of baking it onto black.
        val raster = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        val graphics = raster.createGraphics()
        try {
            graphics.drawImage(image, 0, 0, null)
        } finally {
            // Disposing in finally releases the graphics context even when drawing throws.
            graphics.dispose()
        }
        val encoded = ByteArrayOutputStream()
        // ImageIO.write returns false when no writer handles the format; that case and an empty
        // result both give null.
        if (!ImageIO.write(raster, PNG_WRITER_FORMAT, encoded)) {
            logger.warn { "No PNG writer accepted the transferable image" }
            return null
        }
        encoded.toByteArray().takeIf { it.isNotEmpty() }
    } catch (e: IOException) {
        logger.warn(e) { "Failed to encode the transferable image as PNG" }
        null
    }
}

private fun imageFlavor(transferable: Transferable): DataFlavor? =
    transferable.transferDataFlavors.orEmpty().firstOrNull { it != null && it.isImageBytes() }

/**
 * Whether a flavor carries raw image bytes: an `image` primary type read as an [InputStream] or a byte array.
 */
fun DataFlavor.isImageBytes(): Boolean =
    primaryType == IMAGE_PRIMARY_TYPE &&
        (representationClass == InputStream::class.java || representationClass == ByteArray::class.java)

/**
 * Reads one flavor, turning an unreadable payload into a null rather than an exception.
 */
private fun readData(transferable: Transferable, flavor: DataFlavor): Any? =
    try {
        // Only IOException and UnsupportedFlavorException become null; any other exception
        // propagates to the caller.
        transferable.getTransferData(flavor)
    } catch (e: IOException) {
        logger.warn(e) { "Failed to read transferable data for flavor $flavor" }
        null
    } catch (e: UnsupportedFlavorException) {
        logger.warn(e) { "Transferable does not support flavor $flavor" }
        null
    }

private fun readStream(stream: InputStream): ByteArray? =
    try {
        // use closes the stream even when readBytes fails partway.
        stream.use { it.readBytes() }
    } catch (e: IOException) {
        logger.warn(e) { "Failed to read transferable image bytes" }
        null
    }
