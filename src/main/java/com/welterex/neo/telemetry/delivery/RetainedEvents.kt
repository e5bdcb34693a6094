/*
 * Keeps undelivered events on disk as newline-delimited files. Each event is appended to a single
 * pending file, which becomes a numbered batch file once it grows large, and batches wait until
 * delivery releases them. One lock serialises append, closeBatch, batches and release, and every
 * private helper assumes the caller already holds it. Before each append, the oldest batches are
 * deleted until the new bytes fit in the budget, which counts every file in the directory.
 */
package com.welterex.neo.telemetry.delivery

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.useLines

/**
 * The most disk this machine retains for events that have not been delivered.
 */
internal const val RETENTION_BUDGET_BYTES = 30L * 1024 * 1024

/** Once the pending file outgrows this, a new one is started instead. */
private const val BATCH_SIZE_BYTES = 1024L * 1024

private const val PENDING_NAME = "pending.jsonl"

private const val BATCH_PREFIX = "batch-"

private const val BATCH_SUFFIX = ".jsonl"

/** Enough digits that lexicographic and numeric order of batch indices agree. */
private const val INDEX_WIDTH = 19

/**
 * Spools events to the plugin's own directory and hands completed batches over for delivery.
 *
 * Every failure here is logged ([logger]) and swallowed; nothing propagates to the caller.
 *
 * Retention is bounded at [budgetBytes] of total occupancy *including* the pending file. When the budget is reached
 * the oldest batch is discarded; if that is not enough, the pending file is closed into a batch and the oldest
 * batches are discarded again.
 *
 * Batches are only deleted by [release] or when discarded to stay within the budget.
 */
internal class RetainedEvents(
  private val directory: Path,
  private val budgetBytes: Long = RETENTION_BUDGET_BYTES,
) {

  /**
   * Resolved on every access; it names a file that may not exist yet.
   */
  private val pending: Path get() = directory.resolve(PENDING_NAME)

  private val monitor = ReentrantLock()

  /**
   * A previous run may have left a pending file behind; closing it into a batch keeps it apart from new events.
   */
  init {
    monitor.withLock { closePending() }
  }

  fun append(event: String) {
    monitor.withLock {
      runCatching {
        Files.createDirectories(directory)
        // The trailing newline counts toward the room made below, and it puts each event on
        // exactly one line, which discard relies on to count events.
        val bytes = "$event\n".toByteArray()
        makeRoomFor(bytes.size.toLong())
        Files.write(
          pending, bytes,
          StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND,
          // Synchronous, so an appended event is on disk before this returns.
          StandardOpenOption.DSYNC,
        )
        // Once the pending file reaches the batch size, it is closed into a batch.
        if (Files.size(pending) >= BATCH_SIZE_BYTES) closePending()
      }.onFailure {
        logger.warn(it) { "Cannot retain an event under $directory" }
      }
    }
  }

  /** Closes the pending batch. Never deletes. */
  fun closeBatch() {
    monitor.withLock { closePending() }
  }

  /** All delivered-able batches, oldest first. */
  fun batches(): List<Path> = monitor.withLock { batchFiles() }

  /** Deletes a delivered batch. */
  fun release(batch: Path) {
    monitor.withLock {
      runCatching { Files.deleteIfExists(batch) }.onFailure {
        logger.warn(it) { "Cannot release ${batch.name}" }
      }
    }
  }

  /**
   * Moving the file under the next batch index makes it sort after every existing batch, and the
   * next append starts a fresh pending file.
   */
  private fun closePending() {
    runCatching {
      // An empty pending file is not turned into a batch.
      if (Files.exists(pending) && Files.size(pending) > 0) {
        Files.move(pending, directory.resolve(batchName(nextIndex())))
      }
    }.onFailure {
      logger.warn(it) { "Cannot close the events retained under $directory" }
    }
  }

  /** Discards the oldest batches until [requiredBytes] more fit in the budget. */
  private fun makeRoomFor(requiredBytes: Long) {
    // With a 30 MiB budget, 29.9 MiB occupied and 0.2 MiB required, the oldest batches are
    // discarded first. If the pending file alone is still too big once no batches remain, it is
    // rotated into a batch and then discarded like one.
    if (holds(requiredBytes)) return

    discardOldest(requiredBytes)
    if (holds(requiredBytes)) return

    // The pending file is not yet queued, so rotating it makes its bytes discardable.
    closePending()
    discardOldest(requiredBytes)
  }

  private fun discardOldest(requiredBytes: Long) {
    for (batch in batchFiles()) {
      if (holds(requiredBytes)) break
      discard(batch)
    }
  }

  private fun holds(requiredBytes: Long): Boolean = occupiedBytes() + requiredBytes <= budgetBytes

  /**
   * A directory that cannot be listed counts as empty, so holds then reports that the bytes fit.
   */
  private fun occupiedBytes(): Long = runCatching {
    directory.listDirectoryEntries().sumOf { Files.size(it) }
  }.getOrDefault(0L)

  private fun discard(batch: Path) {
    // The count is taken before deletion only for the warning, and a failed count does not stop
    // the delete.
    val dropped = runCatching { batch.useLines { it.count() } }
      .onFailure { logger.warn(it) { "Cannot count events in ${batch.name}" } }
      .getOrNull()

    runCatching { Files.deleteIfExists(batch) }
      .onSuccess { removed ->
        if (removed) logger.warn {
          "Discarded retained batch ${batch.name} (${dropped?.let { "$it event(s)" } ?: "event count unavailable"}): $budgetBytes byte(s) is all this machine retains"
        }
      }
      .onFailure { logger.warn(it) { "Cannot discard ${batch.name}" } }
  }

  private fun batchFiles(): List<Path> = runCatching {
    // The glob leaves out the pending file, and zero padding makes name order match index order.
    directory.listDirectoryEntries("$BATCH_PREFIX*$BATCH_SUFFIX").sortedBy { it.name }
  }.getOrDefault(emptyList())

  private fun nextIndex(): Long {
    // With no batches the first index is 1, and batch-0000000000000000007.jsonl as the last batch
    // yields 8. A last name whose middle does not parse as a number also yields 1.
    val latest = batchFiles().lastOrNull() ?: return 1
    val index = latest.name.removePrefix(BATCH_PREFIX).removeSuffix(BATCH_SUFFIX).toLongOrNull() ?: 0
    return index + 1
  }

  /**
   * Index 8 becomes batch- followed by eighteen zeros, the digit 8 and .jsonl.
   */
  private fun batchName(index: Long): String = "$BATCH_PREFIX${index.toString().padStart(INDEX_WIDTH, '0')}$BATCH_SUFFIX"
}
