/*
 * Sorts a session's recorded directory into Present or Missing. The existence check runs on the IO
 * dispatcher, and the path must then also appear in the chat-directory port's list. If either test
 * fails, the result is Missing, holding both the original path and the configured working
 * directory.
 */
package com.welterex.neo.frontend.chat.infrastructure.facade

import com.welterex.neo.frontend.chat.application.port.SessionDirectoryProvider
import com.welterex.neo.frontend.chat.domain.model.SessionDirectory
import com.welterex.neo.frontend.history.application.port.ChatDirectoryPort
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a session's working directory against the chat-directory set: a session is
 * [SessionDirectory.Present] when its directory still exists and is a tracked chat directory,
 * otherwise [SessionDirectory.Missing] carrying the fallback working directory.
 */
internal class ChatDirectorySessionDirectoryProvider(
    private val workingDirectory: Path,
    private val chatDirectories: ChatDirectoryPort,
) : SessionDirectoryProvider {
    /**
     * Membership uses Path equality, which compares path text without touching the file system. A
     * directory listed under a different but equivalent spelling therefore yields Missing.
     */
    override suspend fun directoryOf(cwd: Path): SessionDirectory =
        // The file-system check runs on the IO dispatcher; the chat-directory lookup only when it exists.
        withContext(Dispatchers.IO) { if (Files.isDirectory(cwd)) cwd else null }
            ?.takeIf { it in chatDirectories.directories().orEmpty() }
            ?.let { SessionDirectory.Present(it) }
            ?: SessionDirectory.Missing(cwd, workingDirectory)
}
