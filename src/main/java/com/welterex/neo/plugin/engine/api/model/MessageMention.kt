package com.welterex.neo.plugin.engine.api.model

/**
 * A typed mention carried by a [Prompt].
 *
 * Mentions are nested inside their owning text run ([PromptSegment.Mention]).
 */
sealed interface MessageMention {
    /** A whole file, identified by its [uri]. */
    data class File(val uri: String) : MessageMention

    /** A whole directory, identified by its [uri]. */
    data class Directory(val uri: String) : MessageMention

    /** An attached image. */
    data class Image(val source: ImageSource) : MessageMention

    /** A file excerpt: [uri] is the file, [start]/[end] are the boundary points of the range. */
    data class Range(val uri: String, val start: LinePosition, val end: LinePosition) : MessageMention
}
