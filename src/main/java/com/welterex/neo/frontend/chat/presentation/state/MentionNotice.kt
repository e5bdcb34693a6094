/*
 * Holds the fixed hint and error messages for file mentions, each with its display text.
 */
package com.welterex.neo.frontend.chat.presentation.state

enum class MentionNotice(val text: String) {
    NAVIGATION_HINT("@/ - pick a root, tab/enter to navigate"),
    INDEXING("Indexing the project: file mentions are unavailable until it finishes"),
    NO_OPEN_FILES("No open files to mention - type to search the project"),
    NO_MATCHES("No matching files"),
    /**
     * These four notices cover problems with the @:start:end line-range form.
     */
    LINES_INCOMPLETE("@:start:end - lines incomplete"),
    LINES_MALFORMED("@:start:end - use positive line numbers"),
    LINES_REVERSED("@:start:end - start is after end"),
    NO_FOCUSED_FILE("@:start:end - open a file in the editor"),
}
