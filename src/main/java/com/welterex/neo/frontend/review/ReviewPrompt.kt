/*
 * Turns pending review comments into a single prompt laid out as a bulleted list, with a mention
 * segment followed by a text segment for each comment. The use case reads the comments from the
 * review service, builds the prompt and then removes the comments that were sent.
 */
package com.welterex.neo.frontend.review

import com.welterex.neo.frontend.chat.application.mention.selectMentionOf
import com.welterex.neo.frontend.chat.application.pending.SendPendingUseCase
import com.welterex.neo.frontend.chat.presentation.mapper.mention.mentionDisplayName
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.PromptSegment

/**
 * Erstellt den Anwendungsfall, der die aktuellen Review-Kommentare als Prompt sendet
 * und die gesendeten Kommentare anschließend aus dem Review entfernt.
 */
internal fun sendReviewUseCase(review: ReviewService): SendPendingUseCase<ReviewComment> = SendPendingUseCase(
    pending = { review.comments.value },
    compose = { comments -> Prompt.of(reviewSegments(comments)) },
    removeSent = review::remove,
)

private fun reviewSegments(comments: List<ReviewComment>): List<PromptSegment> = buildList {
    add(PromptSegment.Text("- "))
    comments.forEachIndexed { index, comment ->
        val selection = selectMentionOf(comment.anchor.path, comment.anchor.lines.start, comment.anchor.lines.end)
        add(PromptSegment.Mention(mentionDisplayName(selection), selection))
        // The last comment gets no trailing separator. With two comments the result reads "- "
        // mention " c1\n- " mention " c2".
        val separator = if (index < comments.lastIndex) "\n- " else ""
        // Indenting continuation lines by two spaces keeps a multi-line comment inside its own
        // bullet.
        add(PromptSegment.Text(" ${comment.text.value.replace("\n", "\n  ")}$separator"))
    }
}
