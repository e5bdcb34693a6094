/*
 * A value pairing a root path with a keyword naming the kind of root. The data class supplies
 * equality and copying, and the companion holds the three keyword strings.
 */
package com.welterex.neo.frontend.chat.application.port

import java.nio.file.Path

/**
 * A root a `###mention:<keyword>#<path>` reference can anchor on. [keyword] is one of
 * [PROJECT_KEYWORD], [THIS_DIR_KEYWORD] or [SYSTEM_KEYWORD].
 */
data class MentionAnchor(
    val keyword: String,
    val path: Path,
) {
    companion object {
        /** Anchor on the project. */
        const val PROJECT_KEYWORD = "project"

        /** Anchor on the current directory. */
        const val THIS_DIR_KEYWORD = "thisDir"

        /** Anchor on the system. */
        const val SYSTEM_KEYWORD = "system"
    }
}
