/*
 * Reads each retained batch, compresses it and sends it through the transport. A batch is released
 * from the store only when the answer is Taken. Batches are tried in the order batches() yields
 * them, and the first refusal or failed send ends the delivery, leaving that batch and all later
 * ones for the next call.
 */
package com.welterex.neo.telemetry.delivery

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.GZIPOutputStream
import kotlin.io.path.name

/**
 * Offers the retained batches to the destination through [transport]. A batch the
 * destination takes is released; at the first batch that is not taken, that batch is
 * left in place and no later batch is offered in this delivery.
 */
class EventTransfer(private val transport: TransferTransport) : AutoCloseable {
    /** Offer every batch in [events], stopping at the first that is not taken. */
    internal fun transfer(events: RetainedEvents) {
        for (batch in events.batches()) {
            // Returning stops the loop, and batches not yet reached stay in the store.
            if (!offer(batch, events)) return
        }
    }

    /** Offer [batch]; `true` when the next batch may be offered. */
    private fun offer(batch: Path, events: RetainedEvents): Boolean {
        // An unreadable batch returns true. It stays in the store but does not block the batches
        // after it.
        val body = gzippedEvents(batch) ?: return true
        // An exception from send becomes Failed, with its message or, if that is null, its class
        // name. It then ends the delivery like any other failure.
        return when (val answer = runCatching { transport.send(body) }.getOrElse { TransferAnswer.Failed(it.message ?: it.javaClass.name) }) {
            TransferAnswer.Taken -> {
                // Released only after Taken, so this code never drops a batch the destination has
                // not accepted.
                events.release(batch)
                true
            }

            is TransferAnswer.Refused -> {
                logger.warn { "The destination refused ${batch.name} with ${answer.statusCode}: ${answer.answer}" }
                false
            }

            is TransferAnswer.Failed -> {
                logger.warn { "Transferring ${batch.name} ended without an answer: ${answer.reason}" }
                false
            }
        }
    }

    /** The events [path] retains compressed, or `null` when they cannot be read. */
    private fun gzippedEvents(path: Path): ByteArray? = runCatching { Files.readAllBytes(path).gzipped() }
        .onFailure { logger.warn(it) { "Cannot read the events retained in ${path.name}" } }
        .getOrNull()

    /** Releases the transport. */
    override fun close() {
        // Called from the sink's close, after its schedule has been stopped.
        transport.close()
    }

    /** Compresses these bytes into an in-memory gzip stream. */
    private fun ByteArray.gzipped(): ByteArray {
        val compressed = ByteArrayOutputStream()
        // use closes the gzip stream, which writes its trailer before the buffer is read.
        GZIPOutputStream(compressed).use { it.write(this) }
        return compressed.toByteArray()
    }
}
