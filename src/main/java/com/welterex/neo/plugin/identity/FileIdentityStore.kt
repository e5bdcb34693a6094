/*
 * Keeps each identity value in its own file, named by key, under a directory taken from the system
 * property or defaulting to ~/.neo/identity. getOrStore reads the file and returns its content if
 * accepts approves it, and otherwise overwrites the file with the candidate. Any exception is
 * logged and turned into null. open falls back to NoStorage when building the store throws.
 */
package com.welterex.neo.plugin.identity

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.channels.FileChannel
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class FileIdentityStore(private val directory: Path) : IdentityStore {

    override fun getOrStore(key: String, candidate: String, accepts: (String) -> Boolean): String? =
        runCatching { settle(directory.resolve(key), candidate, accepts) }
            .onFailure { logger.warn(it) { "Cannot store the identity value under $key" } }
            .getOrNull()

    private fun settle(file: Path, candidate: String, accepts: (String) -> Boolean): String {
        // Runs on every call, so the directory is recreated if it vanishes between calls.
        Files.createDirectories(directory)

        // The in-process lock guards threads, the file lock guards other processes.
        return monitor.withLock {
            (FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE)).use { channel ->
                channel.lock().use {
                    // CREATE leaves a missing file empty, and the empty string fails both
                    // validators shown, so a new file always gets the candidate. Reading and
                    // writing under the exclusive lock means racing processes all end up with the
                    // first writer's value.
                    val stored = channel.readValue()
                    if (accepts(stored)) {
                        stored
                    } else {
                        channel.writeValue(candidate)
                        candidate
                    }
                }
            }
        }
    }

    companion object {
        const val ROOT_PATH_PROPERTY = "neo.identity.root"

        /**
         * Shared by every instance, so even stores on different directories take turns. Without
         * it, a second thread's channel.lock in the same JVM would throw
         * OverlappingFileLockException.
         */
        private val monitor = ReentrantLock()

        internal fun defaultDirectory(): Path =
            Path.of(
                System.getProperty("user.home"),
                ".neo",
                "identity"
            )

        fun open(): IdentityStore =
            runCatching {
                FileIdentityStore(
                    System.getProperty(ROOT_PATH_PROPERTY)?.let(Path::of) ?: defaultDirectory()
                )
            }
                .onFailure { logger.warn(it) { "Cannot open the identity storage" } }
                .getOrElse { NoStorage }

        /**
         * Always returns null, so every value becomes PROCESS_LIFETIME.
         */
        private object NoStorage : IdentityStore {
            override fun getOrStore(key: String, candidate: String, accepts: (String) -> Boolean): String? = null
        }
    }
}
