/*
 * Stores one value of a fixed type as a JSON file, doing all blocking file work on the given
 * dispatcher. load classifies the file's state, read flattens that to a nullable value, and write
 * replaces the file through a temp file.
 */
package com.welterex.neo.frontend.storage

import com.google.gson.Gson
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Single typed JSON file with suspend [load] (distinguishes absent vs corrupt),
 * [read] (lenient convenience), and atomic [write]. Missing file, blank, and corrupt all surface
 * as null from [read].
 */
class JsonFileStore<T>(
  private val file: Path,
  private val type: Class<T>,
  /**
   * Dispatcher for the blocking file IO. Defaults to [Dispatchers.IO].
   */
  private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
  private val gson: Gson = Gson(),
) {

  suspend fun read(): T? = when (val content = load()) {
    JsonFileContent.Absent -> null
    is JsonFileContent.Present -> content.value
    is JsonFileContent.Corrupt -> {
      // Corrupt is logged with its cause, then returned as null like Absent, so callers of read
      // cannot tell the two apart.
      logger.warn(content.error) { "Failed to read $file" }
      null
    }
  }

  suspend fun load(): JsonFileContent<T> = withContext(ioDispatcher) {
    if (!Files.exists(file)) return@withContext JsonFileContent.Absent
    // Gson yields null for empty or whitespace-only text, so a blank file maps to Absent. Read
    // errors and malformed JSON both become Corrupt.
    runCatching { gson.fromJson(Files.readString(file), type) }.fold(
      onSuccess = { value -> if (value == null) JsonFileContent.Absent else JsonFileContent.Present(value) },
      onFailure = { e -> JsonFileContent.Corrupt(e) },
    )
  }

  suspend fun write(value: T) {
    withContext(ioDispatcher) {
      // Resolving to an absolute path first gives a bare name such as "x.json" a non-null parent
      // directory.
      val directory = file.toAbsolutePath().parent
      Files.createDirectories(directory)
      // Write to a temp file next to the target, then move it into place atomically.
      val temp = Files.createTempFile(directory, file.fileName.toString(), ".tmp")
      try {
        Files.writeString(temp, gson.toJson(value))
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      } catch (e: Throwable) {
        runCatching { Files.deleteIfExists(temp) }
        throw e
      }
    }
  }
}
