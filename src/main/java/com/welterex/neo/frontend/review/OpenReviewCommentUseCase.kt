/*
 * Opens the file of a review comment's anchor in the editor, at the first line of the anchored
 * range.
 */
package com.welterex.neo.frontend.review

import com.welterex.neo.platform.facade.files.EditorPosition
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade

/** Opens the comment's anchored file in the editor at the anchor line, column 1, through the workspace facade. */
class OpenReviewCommentUseCase(private val workspace: WorkspaceFacade) {
    operator fun invoke(comment: ReviewComment) {
        val (path, lines) = comment.anchor
        // Only the range start is used, and the column is always 1.
        workspace.openInEditor(path, EditorPosition(lines.start, 1))
    }
}
