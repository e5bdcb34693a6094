/*
 * Looks up, through a suspending call, the session directory that owns a working directory.
 */
package com.welterex.neo.frontend.chat.application.port

import com.welterex.neo.frontend.chat.domain.model.SessionDirectory
import java.nio.file.Path

/**
 * Resolves the [com.welterex.neo.frontend.chat.domain.model.SessionDirectory] a working
 * directory belongs to, or null when there is none.
 */
interface SessionDirectoryProvider {
    /**
     * Returns null when cwd belongs to no session directory.
     */
    suspend fun directoryOf(cwd: Path): SessionDirectory?
}
