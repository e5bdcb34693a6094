package com.welterex.neo.frontend.review

import kotlin.time.Instant

/** A review comment anchored to a line range of a file. */
data class ReviewComment(
    val id: ReviewCommentId,
    val anchor: ReviewAnchor,
    val text: ReviewCommentText,
    val rangeSnapshot: String,
    val status: ReviewStatus,
    val visibility: ReviewVisibility,
    val createdAt: Instant,
)

/** Review order: by path, then by start line, then by end line. */
val reviewOrder: Comparator<ReviewComment> =
    compareBy<ReviewComment> { it.anchor.path }
        .thenBy { it.anchor.lines.start }
        .thenBy { it.anchor.lines.end }
