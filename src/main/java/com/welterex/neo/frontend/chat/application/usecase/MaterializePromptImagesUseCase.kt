/*
 * Works segment by segment: invoke first checks whether any mention is an inline image, and if
 * none is it returns the same prompt object. Otherwise every segment goes through materialized, in
 * order. Write failures are only logged through the file-level logger and are never thrown.
 */
package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.frontend.chat.application.scratch.ImageSourceMaterializer
import com.welterex.neo.plugin.engine.api.model.ImageSource
import com.welterex.neo.plugin.engine.api.model.MessageMention
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.PromptSegment

/**
 * Turns inline image mentions of a prompt into file references by writing them out through the
 * [ImageSourceMaterializer]. Images that cannot be written stay inline; all other segments pass
 * through unchanged.
 */
class MaterializePromptImagesUseCase(private val materializer: ImageSourceMaterializer) {
    /**
     * When nothing is inline, no new Prompt is built, so callers get the identical instance back.
     */
    suspend operator fun invoke(prompt: Prompt): Prompt =
        if (prompt.mentions.none { it is MessageMention.Image && it.source is ImageSource.Inline }) {
            prompt
        } else {
            Prompt(prompt.segments.map { materialized(it) })
        }

    /**
     * Three safe casts narrow the segment, and any miss returns it unchanged. For an inline image,
     * a written path becomes a File source that keeps the inline mime type. A failed write, or a
     * null result, keeps the original segment.
     */
    private suspend fun materialized(segment: PromptSegment): PromptSegment {
        val mention = segment as? PromptSegment.Mention ?: return segment
        val image = mention.mention as? MessageMention.Image ?: return segment
        val inline = image.source as? ImageSource.Inline ?: return segment
        return materializer.materialize(inline)
            .onFailure { logger.warn(it) { "Inline image stays inline: it could not be written to a file" } }
            .getOrNull()
            ?.let { path ->
                mention.copy(
                    mention = MessageMention.Image(ImageSource.File(path.toString(), inline.mimeType)),
                )
            }
            ?: segment
    }
}
