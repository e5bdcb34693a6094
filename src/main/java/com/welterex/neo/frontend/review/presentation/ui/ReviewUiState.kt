/*
 * Immutable snapshot of the review queue for the UI: the comments, whether send-all is enabled,
 * and an optional shortcut label for adding a comment.
 */
package com.welterex.neo.frontend.review.presentation.ui

import com.welterex.neo.frontend.review.ReviewComment
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/** The review queue snapshot. */
data class ReviewUiState(
    val comments: ImmutableList<ReviewComment>,
    val sendAllEnabled: Boolean,
    val addCommentShortcut: String?,
) {
    companion object {
        /**
         * Starting state with nothing queued, so send-all is disabled.
         */
        val Empty: ReviewUiState =
            ReviewUiState(
                comments = persistentListOf(),
                sendAllEnabled = false,
                addCommentShortcut = null,
            )
    }
}
