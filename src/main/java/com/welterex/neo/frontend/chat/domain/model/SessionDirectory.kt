/*
 * Models a session's working directory as a sealed choice, so callers must handle a directory that
 * vanished while still getting a usable starting path.
 */
package com.welterex.neo.frontend.chat.domain.model

import java.nio.file.Path

/**
 * The working directory a session runs in. It is either [Present] (a plain path) or
 * [Missing] — the directory the session recorded no longer exists. The [path] is the
 * directory to start from in both cases; [Missing] also carries the recorded directory.
 */
sealed interface SessionDirectory {
    /**
     * Both variants override this, so code that only needs a start directory can read it without
     * checking the variant.
     */
    val path: Path

    data class Present(override val path: Path) : SessionDirectory
    data class Missing(val missing: Path, override val path: Path) : SessionDirectory
}
