/*
 * Content payload for scratch writes, held either as a string or as raw bytes.
 */
package com.welterex.neo.frontend.chat.application.scratch

/**
 * What a [ScratchFileStore] writes: text or raw bytes. A sealed pair keeps the
 * text/bytes split exhaustive at each use site.
 */
sealed interface ScratchContent {
    class Text(val value: String) : ScratchContent
    class Bytes(val value: ByteArray) : ScratchContent
}
