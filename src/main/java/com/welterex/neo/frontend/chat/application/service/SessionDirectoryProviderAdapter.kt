/*
 * Adapts a suspend function from a working directory to an optional session directory into a
 * SessionDirectoryProvider, passing each lookup straight to it.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.chat.application.port.SessionDirectoryProvider

/**
 * Wraps a suspend function as a [SessionDirectoryProvider]. Two adapters are
 * equal when they wrap the same function.
 */
private class SessionDirectoryProviderAdapter(
    private val function: suspend (java.nio.file.Path) -> java.nio.file.Path?,
) : SessionDirectoryProvider {
    override suspend fun directoryOf(cwd: java.nio.file.Path): java.nio.file.Path? = function(cwd)

    override fun equals(other: Any?): Boolean =
        other is SessionDirectoryProviderAdapter && function == other.function

    /**
     * Hashes the same function that equals compares, so adapters that are equal always hash alike.
     */
    override fun hashCode(): Int = function.hashCode()
}
