/*
 * Tells whether a PathTarget's path is a file or a directory.
 */
package com.welterex.neo.frontend.chat.domain.model

enum class PathTargetKind {
    FILE,
    DIRECTORY,
}
