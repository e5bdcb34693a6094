package com.welterex.neo.frontend.review

/** DTO for one review comment. */
data class ReviewCommentDto(
    val id: String?,
    val path: String?,
    val startLine: Int?,
    val endLine: Int?,
    val text: String?,
    val rangeSnapshot: String?,
    val visibility: String?,
)
