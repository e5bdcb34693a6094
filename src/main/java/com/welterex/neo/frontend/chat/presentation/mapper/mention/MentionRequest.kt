package com.welterex.neo.frontend.chat.presentation.mapper.mention

import java.nio.file.Path

/**
 * The resolved work implied by the `@` query, per [mentionRequest].
 *
 * Pure decision output (no I/O).
 */
sealed interface MentionRequest {
    /** No leading `/` or `:` → plain search for [query]. */
    data class Search(val query: String) : MentionRequest

    /** `/{filter}…` at the root boundary → the anchors matching [filter]. */
    data class Anchors(val filter: String) : MentionRequest

    /** `/{directory}/{filter}` → list/complete under the navigated [directory]. */
    data class ListDir(val directory: Path, val filter: String, val tokenPrefix: String) : MentionRequest

    /** `:` focused-lines query → the [lines] text after the prefix. */
    data class FocusedLines(val lines: String) : MentionRequest
}
