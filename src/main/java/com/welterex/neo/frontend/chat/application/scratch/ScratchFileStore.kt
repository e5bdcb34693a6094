/*
 * Writes raw bytes or UTF-8 text into files under one temporary directory and returns each file's
 * path as a Result. Both write methods run through writing, which moves work onto the IO
 * dispatcher and turns every non-cancellation throwable into a FailureException carrying
 * ScratchFileWriteFailed. Each write first calls directory(), which creates the directory once
 * under a mutex and registers its recursive deletion with the lifetime.
 */
package com.welterex.neo.frontend.chat.application.scratch

import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.FrontendCoreFailures
import com.welterex.neo.platform.facade.workspace.Lifetime

import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

import kotlin.io.path.deleteRecursively
import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import mu.KLogger
import mu.KotlinLogging

private val logger: KLogger = KotlinLogging.logger {}

/**
 * A store of temporary files.
 *
 * The directory is created lazily — only when there is an actual need to write a
 * file. The whole directory is deleted when the [lifetime] is terminated.
 */
class ScratchFileStore(
  private val lifetime: Lifetime,
  private val parentDirectory: Path = Path.of(System.getProperty(TMP_DIRECTORY_PROPERTY)),
) {
  /**
   * Guards the check-then-create in directory(), so concurrent first writes create one directory
   * and register one terminate hook.
   */
  private val directoryLock = Mutex()
  /**
   * Null until the first write, then set once and never cleared.
   */
  private var directory: Path? = null

  /** Writes [content] to the next free file with the given [suffix] (for example, `.log`). */
  suspend fun write(content: ScratchContent, suffix: String): Result<Path> = writing {
    // createTempFile picks a fresh unique name on every call, so repeated writes with the same
    // suffix never overwrite each other.
    val file = Files.createTempFile(directory(), FILE_PREFIX, suffix)
    Files.write(file, content.bytes())
    file
  }

  /**
   * Writes [content] to the file with the EXACT [fileName] inside the store directory. If a file
   * with that name already exists it is reused rather than overwritten — the name is assumed to
   * identify the content.
   *
   * @param fileName The file name, resolved against the store directory.
   */
  suspend fun writeNamed(content: ScratchContent, fileName: String): Result<Path> = writing {
    // Both paths are normalized before the prefix check, so with base /tmp/neo-scratch1 the name
    // "../x" becomes /tmp/x and is rejected.
    val base = directory().normalize()
    val target = base.resolve(fileName).normalize()
    // An empty name or "." resolves to base itself and is rejected. The IllegalArgumentException
    // thrown here becomes a failed Result in writing.
    require(target.startsWith(base) && target != base) {
      "File name '$fileName' does not resolve to a file inside the store directory"
    }
    // The existing file is returned without comparing its content.
    if (Files.exists(target)) {
      target
    } else {
      // Stage to a unique temp file inside the store dir and ATOMIC_MOVE into place, so two
      // concurrent writes of the same content cannot interleave into one torn file:
      // a rename is all-or-nothing, and a reader only ever observes a fully-written file.
      val staging = Files.createTempFile(target.parent, FILE_PREFIX, STAGING_SUFFIX)
      try {
        // The staging file sits in the target's own parent, so the move stays within one directory.
        Files.write(staging, content.bytes())
        Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE)
      } catch (alreadyExists: FileAlreadyExistsException) {
        // A concurrent writer renamed a file into place first; drop our staged copy.
        Files.deleteIfExists(staging)
      } catch (error: Throwable) {
        runCatching { Files.deleteIfExists(staging) }
        throw error
      }
      // Returned whether this writer's move succeeded or a concurrent writer's did.
      target
    }
  }

  /** Runs [block] off the caller's context and folds any I/O failure into a typed [Failure]. */
  private suspend fun writing(block: suspend () -> Path): Result<Path> = withContext(Dispatchers.IO) {
    try {
      Result.success(block())
    } catch (cancellation: CancellationException) {
      // A cancellation must tear the scope down, not be swallowed as a write failure.
      throw cancellation
    } catch (error: Throwable) {
      // The message falls back to the exception's simple class name when it has no message.
      Result.failure(
        FailureException(
          FrontendCoreFailures.ScratchFileWriteFailed("Failed to write a temporary file: ${error.message ?: error::class.simpleName}"),
          error,
        )
      )
    }
  }

  /** Creates the store directory on first use, thread-safe. */
  private suspend fun directory(): Path = directoryLock.withLock {
    directory ?: Files.createTempDirectory(parentDirectory, DIRECTORY_PREFIX).also { created ->
      directory = created
      // The hook captures the created path, so it deletes exactly the directory made here.
      lifetime.onTerminate { delete(created) }
    }
  }

  /** Best-effort removal of the directory: a deletion failure must not fail the terminate. */
  @OptIn(kotlin.io.path.ExperimentalPathApi::class)
  private fun delete(target: Path) {
    runCatching { target.deleteRecursively() }
      .onFailure { logger.warn(it) { "Failed to delete the temporary directory $target" } }
  }

  /**
   * Text is encoded as UTF-8, and Bytes are written unchanged.
   */
  private fun ScratchContent.bytes(): ByteArray = when (this) {
    is ScratchContent.Bytes -> value
    is ScratchContent.Text -> value.toByteArray(Charsets.UTF_8)
  }

  private companion object {
    const val TMP_DIRECTORY_PROPERTY = "java.io.tmpdir"
    const val DIRECTORY_PREFIX = "neo-scratch"
    const val FILE_PREFIX = "scratch"
    const val STAGING_SUFFIX = ".part"
  }
}
