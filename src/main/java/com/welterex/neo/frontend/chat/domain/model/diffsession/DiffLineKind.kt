/*
 * Classifies a diff line as unchanged, removed from old text, or added.
 */
package com.welterex.neo.frontend.chat.domain.model.diffsession

enum class DiffLineKind {
    CONTEXT,
    REMOVED,
    ADDED,
}
