/*
 * Reads and writes a file's whole content as one UTF-8 string for FileIdentityStore's locked
 * read-then-write.
 */
@file:JvmName("FileIdentityStoreKt")

package com.welterex.neo.plugin.identity

import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import mu.KotlinLogging

internal val logger = KotlinLogging.logger {}

internal fun FileChannel.readValue(): String =
    Channels.newInputStream(this)
        .readBytes()
        .toString(Charsets.UTF_8)
        .trim()

internal fun FileChannel.writeValue(value: String) {
    // Truncating first stops a shorter value from keeping the tail of a longer old one.
    truncate(0)
    position(0)
    write(ByteBuffer.wrap(value.toByteArray(Charsets.UTF_8)))
}
