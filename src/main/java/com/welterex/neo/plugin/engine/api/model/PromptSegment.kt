/*
 * A sealed pair of run kinds, so a when over them needs no else; Prompt joins every run's text and
 * collects mentions only from Mention runs.
 */
package com.welterex.neo.plugin.engine.api.model

/**
 * One ordered run of prompt content: a run of plain text ([Text]) or a run of text that is labeled by
 * a single [mention] ([Mention]). Every run carries a model-visible [text]; only [Mention] runs carry
 * a typed mention.
 */
sealed interface PromptSegment {
    /** The model-visible text of this run — the literal text, or the mention's display text. */
    val text: String

    data class Text(override val text: String) : PromptSegment

    /**
     * The text is what the model sees, while mention keeps its typed target.
     */
    data class Mention(override val text: String, val mention: MessageMention) : PromptSegment
}
