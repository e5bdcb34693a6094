/*
 * Holds an ordered list of segments, checked once at construction, and recomputes the joined text
 * and the mention list from it on every read.
 */
package com.welterex.neo.plugin.engine.api.model

/**
 * A turn's user-visible value type.
 *
 * It models the model-visible content: an ordered sequence of text and mention-bearing segments.
 */
data class Prompt(val segments: List<PromptSegment>) {
    init {
        // A failing check throws IllegalArgumentException; callers wanting null instead use of().
        require(segments.carrySendableContent()) { "Prompt must carry text or an attachment" }
    }

    /** The text of all segments, joined in order. */
    val text: String get() = segments.joinToString("") { it.text }

    /**
     * The typed mentions in segment order, for convenience. The mention-bearing text runs still
     * live in [segments].
     */
    val mentions: List<MessageMention>
        get() = segments.filterIsInstance<PromptSegment.Mention>().map { it.mention }

    /**
     * of() runs the same check before constructing, so the init require never throws through it.
     */
    companion object {
        /**
         * This goes through the constructor, so it throws if the single text segment fails the
         * check.
         */
        fun ofText(text: String): Prompt = Prompt(listOf(PromptSegment.Text(text)))

        /** Null-safe construction: returns null instead of throwing when no sendable content was carried. */
        fun of(segments: List<PromptSegment>): Prompt? =
            if (segments.carrySendableContent()) Prompt(segments) else null
    }
}
