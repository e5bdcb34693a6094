/*
 * Builds styled text naming where a review comment is anchored; both functions render the
 * line-range part with one shared bold style.
 */
package com.welterex.neo.frontend.review.presentation.editor

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

import com.welterex.neo.frontend.review.ReviewComment

internal fun AnnotatedString.Builder.appendReviewFileRange(comment: ReviewComment) {
    val (path, lines) = comment.anchor
    withStyle(
        style = BoldSpan,
    ) {
        append("${path.fileName}:${lines.start}:${lines.end}")
    }
}

internal fun reviewRangeLabel(
    comment: ReviewComment,
    prefixColor: Color,
    onLine: String,
    onLines: String,
): AnnotatedString {
    // A span that starts and ends on the same line gets the singular prefix: 5..5 yields onLine
    // and "5", while 3..7 yields onLines and "3-7".
    val (prefix, range) = comment.anchor.lines.let { lines ->
        if (lines.start == lines.end) {
            onLine to "${lines.start}"
        } else {
            onLines to "${lines.start}-${lines.end}"
        }
    }
    return buildAnnotatedString {
        withStyle(SpanStyle(color = prefixColor)) { append("$prefix ") }
        withStyle(BoldSpan) { append(range) }
    }
}

private val BoldSpan = SpanStyle(fontWeight = FontWeight.Bold)
