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
