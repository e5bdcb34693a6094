package com.welterex.neo.frontend.review

import java.nio.file.Path

/** A comment's anchor: the file path and its line range. */
data class ReviewAnchor(
    val path: Path,
    val lines: ReviewLines,
)
