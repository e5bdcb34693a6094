package com.welterex.neo.frontend.review

/** Review order: by path, then by start line, then by end line. */
val reviewOrder: Comparator<ReviewComment> =
    compareBy<ReviewComment> { it.anchor.path }
        .thenBy { it.anchor.lines.start }
        .thenBy { it.anchor.lines.end }
