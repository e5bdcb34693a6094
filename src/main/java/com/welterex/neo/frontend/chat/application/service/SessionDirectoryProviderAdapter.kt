/*
 * Adapts a suspend function from a working directory to an optional session directory into a
 * SessionDirectoryProvider, passing each lookup straight to it.
 */
package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.frontend.chat.application.port.SessionDirectoryProvider
import com.welterex.neo.frontend.chat.domain.model.SessionDirectory

/**
 * Wraps a suspend function as a [SessionDirectoryProvider]. Two adapters are
 * equal when they wrap the same function.
 */
internal class SessionDirectoryProviderAdapter(
    private val function: suspend (java.nio.file.Path) -> SessionDirectory?,
) : SessionDirectoryProvider {
    override suspend fun directoryOf(cwd: java.nio.file.Path): SessionDirectory? = function(cwd)

    override fun equals(other: Any?): Boolean =
        other is SessionDirectoryProviderAdapter && function == other.function

    /**
     * Hashes the same function that equals compares, so adapters that are equal always hash alike.
     */
    override fun hashCode(): Int = function.hashCode()
}
