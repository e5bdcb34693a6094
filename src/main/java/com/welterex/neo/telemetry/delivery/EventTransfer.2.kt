/*
 * Compresses a byte array into an in-memory gzip stream and returns the compressed bytes.
 */
package com.welterex.neo.telemetry.delivery

import mu.KotlinLogging
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

private val logger = KotlinLogging.logger { }

private fun ByteArray.gzipped(): ByteArray {
  val compressed = ByteArrayOutputStream()
  // use closes the gzip stream, which writes its trailer before the buffer is read.
  GZIPOutputStream(compressed).use { it.write(this) }
  return compressed.toByteArray()
}
