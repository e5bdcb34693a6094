/*
 * Kinds of chat mention, each with a lowercase string for reporting.
 */
package com.welterex.neo.frontend.chat.presentation.action

enum class MentionKind(val reported: String) {
    FILE("file"),
    DIRECTORY("directory"),
    IMAGE("image"),
    RANGE("range"),
    LINES("lines"),
    TEXT("text"),
}
