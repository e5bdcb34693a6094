package com.welterex.neo.frontend.review

/** The persisted document: a version plus its comments. */
data class ReviewDocument(
    val version: Int?,
    val comments: List<ReviewCommentDto>?,
)
