/*
 * Enumerates review-mode controls, each bound to a fixed control string. Only SEND_REVIEW declares
 * required mention kinds.
 */
package com.welterex.neo.frontend.review.presentation

import com.welterex.neo.frontend.chat.presentation.action.MentionKind

/**
 * Review-mode input controls. Each entry carries its control identity and, where
 * needed, the mention kinds the control requires in [mentionKinds].
 */
enum class ReviewControl(
    val control: String,
    val mentionKinds: Set<MentionKind>? = null,
) {
    START_COMMENT("startReviewComment"),
    CANCEL_COMMENT("cancelReviewComment"),
    ADD_COMMENT("addReviewComment"),
    EDIT_COMMENT("editReviewComment"),
    TOGGLE_VISIBILITY("toggleReviewCommentVisibility"),
    NEXT_COMMENT("nextReviewComment"),
    PREVIOUS_COMMENT("previousReviewComment"),
    GO_TO_COMMENT("goToReviewComment"),
    /**
     * SEND_REVIEW requires a RANGE mention. The other entries keep the null default rather than an
     * empty set, so readers of mentionKinds must allow for null.
     */
    SEND_REVIEW("sendReview", setOf(MentionKind.RANGE)),
    DELETE_COMMENT("deleteReviewComment"),
    DELETE_ALL_COMMENTS("deleteAllReviewComments"),
}
