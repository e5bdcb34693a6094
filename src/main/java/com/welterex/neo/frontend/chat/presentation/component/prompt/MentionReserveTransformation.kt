/*
 * Adds spacing for inline mentions when the field is drawn. reserveEach receives the mentions map,
 * the buffer's current characters and the reserve callback, and each span it returns is added to
 * the buffer over the given range.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldBuffer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import com.welterex.neo.frontend.chat.presentation.component.mention.reserveEach
import com.welterex.neo.plugin.engine.api.model.PromptSegment

/**
 * Reserves space for mention inline slots by adding a span over each mention's existing range;
 * the visible text itself is left unchanged.
 */
internal class MentionReserveTransformation(
    private val mentions: Map<Int, PromptSegment.Mention>,
    private val reserve: (Char, PromptSegment.Mention, TextStyle) -> SpanStyle,
    private val style: TextStyle,
) : OutputTransformation {

    /**
     * styleAt always returns the style given at construction, so every reserved span is sized from
     * that one style.
     */
    override fun TextFieldBuffer.transformOutput() {
        mentions.reserveEach(
            text = asCharSequence(),
            reserve = reserve,
            styleAt = { style },
            addStyle = { span, start, end -> addStyle(span, start, end) },
        )
    }
}
