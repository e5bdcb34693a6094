/*
 * Writes a diagnostics zip to a target path by building it in a temporary `.zip.part` file in the
 * same directory and then moving it over the target, so the target is only replaced once the zip
 * has been closed. Each non-null part of the bundle becomes one entry: the chat and backend text,
 * the streamed journal, and the tail of one log file under `logs/`. If anything fails, the
 * temporary file is deleted and the error is rethrown. A log that cannot be read does not fail the
 * archive; its entry holds a marker line instead.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.channels.Channels
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.FileAttribute
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Tail cap for log content, not the whole `.zip.part` file size. */
const val LOG_TAIL_LIMIT_BYTES: Long = 8L * 1024 * 1024

const val CHAT_ENTRY = "chat.json"
const val BACKEND_ENTRY = "backend.json"
const val JOURNAL_ENTRY = "journal.jsonl"
const val LOGS_ENTRY_PREFIX = "logs/"

private const val TEMP_PREFIX = "neo-diagnostics"
private const val TEMP_SUFFIX = ".zip.part"
private const val COPY_BUFFER_BYTES = 64 * 1024
/**
 * Newline search window after a truncation cut. If no newline appears in the first 64 KiB, nothing
 * extra is dropped.
 */
private const val LINE_ALIGN_SCAN_BYTES = 64 * 1024

private val OWNER_ONLY: FileAttribute<Set<PosixFilePermission>> =
    PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))

object DiagnosticsArchive {
    fun write(
        target: Path,
        bundle: DiagnosticsBundle,
        logTailLimitBytes: Long = LOG_TAIL_LIMIT_BYTES,
    ) {
        val parent = target.toAbsolutePath().parent
        Files.createDirectories(parent)
        // The temporary file is created next to the target so the later move stays within one
        // directory.
        val temp = createTempArchive(parent)
        runCatching {
            Files.newOutputStream(temp).buffered().let(::ZipOutputStream).use { zip ->
                bundle.chatJson?.let { writeText(zip, CHAT_ENTRY, it) }
                bundle.backendJson?.let { writeText(zip, BACKEND_ENTRY, it) }
                bundle.writeJournal?.let { writeEntry(zip, JOURNAL_ENTRY, it) }
                bundle.logFile?.let { writeLog(zip, it, logTailLimitBytes) }
            }
            // The move happens only after `use` has closed the zip, so the archive is complete
            // before it replaces the target.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
        }.onFailure { Files.deleteIfExists(temp) }.getOrThrow()
    }

    // If creating the file with owner-only permissions fails, for example on a file system without
    // POSIX attributes, it retries with default permissions.
    private fun createTempArchive(parent: Path): Path =
        runCatching { Files.createTempFile(parent, TEMP_PREFIX, TEMP_SUFFIX, OWNER_ONLY) }
            .getOrElse { Files.createTempFile(parent, TEMP_PREFIX, TEMP_SUFFIX) }

    private fun writeText(zip: ZipOutputStream, name: String, text: String) =
        writeEntry(zip, name) { it.write(text) }

    private fun writeEntry(
        zip: ZipOutputStream,
        name: String,
        write: (Writer) -> Unit,
    ) {
        zip.putNextEntry(ZipEntry(name))
        try {
            // The writer is flushed but not closed, because closing it would also close the zip
            // stream. Flushing pushes the encoded text into the entry before `closeEntry`.
            OutputStreamWriter(zip, StandardCharsets.UTF_8).also(write).flush()
        } finally {
            // The entry is closed even when the writer throws. The error still reaches `write`,
            // which then deletes the temporary file.
            zip.closeEntry()
        }
    }

    private fun writeLog(zip: ZipOutputStream, log: Path, limitBytes: Long) {
        zip.putNextEntry(ZipEntry(LOGS_ENTRY_PREFIX + log.fileName))
        try {
            // Read failures are caught here, so a marker is written after whatever bytes were
            // already copied. The other entries are kept.
            runCatching { copyTail(zip, log, limitBytes) }
                .exceptionOrNull()
                ?.let { zip.write(unreadableMarker(it).toByteArray()) }
        } finally {
            zip.closeEntry()
        }
    }

    /** Keep the newest [limitBytes] log bytes, dropping the partial first line when truncated. */
    private fun copyTail(zip: ZipOutputStream, log: Path, limitBytes: Long) {
        Files.newByteChannel(log).use { channel ->
            val skipped = (channel.size() - limitBytes).coerceAtLeast(0L)
            channel.position(skipped)
            val tail = Channels.newInputStream(channel)
            if (skipped == 0L) {
                tail.copyTo(zip, COPY_BUFFER_BYTES)
                return
            }
            val scan = tail.readNBytes(LINE_ALIGN_SCAN_BYTES)
            // Example: a newline at index 10 gives a lineStart of 11, so the marker reports the
            // skipped bytes plus 11. If there is no newline, indexOf returns -1 and lineStart is
            // 0.
            val lineStart = scan.indexOf('\n'.code.toByte()) + 1
            zip.write(truncationMarker(skipped + lineStart).toByteArray())
            zip.write(scan, lineStart, scan.size - lineStart)
            tail.copyTo(zip, COPY_BUFFER_BYTES)
        }
    }

    internal fun truncationMarker(skippedBytes: Long) = "... truncated $skippedBytes bytes ...\n"

    internal fun unreadableMarker(cause: Throwable) = "... unreadable: $cause ...\n"
}
