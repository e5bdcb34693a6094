/*
 * Shared helpers for getting raw image bytes out of an image source: inline base64 is decoded,
 * local files are read whole, and links yield null rather than a result. Decoding wraps base64
 * errors as a typed failure instead of throwing.
 */
@file:JvmName("ImageSourceMaterializerKt")

package com.welterex.neo.frontend.chat.application.scratch

import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.FrontendCoreFailures
import com.welterex.neo.plugin.engine.api.model.ImageSource

import java.nio.file.Files
import java.nio.file.Path

import kotlin.io.encoding.Base64

/** Extension used when the image bytes do not match any known [ImageFormat] header. */
const val UNKNOWN_EXTENSION = "bin"

/**
 * Reads the raw image bytes of [source], or returns `null` for a network [ImageSource.Link],
 * which is neither a local file nor inline bytes.
 */
fun readImageBytes(source: ImageSource): Result<ByteArray>? = when (source) {
    is ImageSource.Inline -> decodeInlineImage(source)
    is ImageSource.File -> runCatching { Files.readAllBytes(Path.of(source.path)) }
    is ImageSource.Link -> null
}

/**
 * Decodes an inline base64 payload, ignoring whitespace. A malformed payload becomes a
 * [FailureException] carrying [FrontendCoreFailures.ImageDecodeFailed].
 */
internal fun decodeInlineImage(source: ImageSource.Inline): Result<ByteArray> = try {
    // Default uses the standard alphabet; characters outside it raise IllegalArgumentException,
    // which is caught below.
    Result.success(Base64.Default.decode(source.base64.filterNot { it.isWhitespace() }))
} catch (error: IllegalArgumentException) {
    // Falls back to the exception class name when the message is null, so the failure text always
    // names a cause.
    val message = error.message ?: error::class.simpleName
    Result.failure(
        FailureException(
            FrontendCoreFailures.ImageDecodeFailed("Malformed base64 image data: $message"),
            error,
        ),
    )
}
