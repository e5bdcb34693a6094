/*
 * Feeds review state into the workspace editor as a header, line blocks and a line highlight, each
 * drawn as Compose content inside a Swing panel. Comment and draft flows are combined into one
 * block list, and the highlighted comment is mapped to a line range. Both derived flows start
 * eagerly in the context lifetime scope, so the editor gets a value straight away and they stop
 * with that scope. Each comment card looks up its comment by id from the live list.
 */
package com.welterex.neo.frontend.review.presentation.editor

import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.welterex.neo.frontend.language.ProvideUiLanguage
import com.welterex.neo.frontend.language.UiLanguageStore
import com.welterex.neo.frontend.review.ReviewCommentId
import com.welterex.neo.frontend.review.presentation.ReviewViewModel
import com.welterex.neo.frontend.review.presentation.theme.ReviewCommentCardDefaults
import com.welterex.neo.platform.facade.workspace.EditorLineBlock
import com.welterex.neo.platform.facade.workspace.EditorLineHighlight
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.ui.foundation.swing.contentHeightComposePanel
import javax.swing.JComponent
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Block key of the draft card. */
private const val DRAFT_BLOCK_KEY = "review-draft"

/** Contributes the review header, a card block below each commented range, the draft card and the highlighted range. */
fun WorkspaceContext.contributeReviewEditorUi(
    review: ReviewViewModel,
    languages: UiLanguageStore,
) {
    // Every contribution goes through this wrapper, so all cards get their UI language from
    // languages and a panel whose height follows the content.
    val compose: (@Composable () -> Unit) -> JComponent = { content ->
        contentHeightComposePanel { ProvideUiLanguage(languages, content) }
    }
    // Review header above the editor, shown according to review.active.
    ui.editorHeader(review.active) { compose { ReviewEditorHeader(review) } }
    // One block per comment below its last line, plus the draft card while a draft anchor is set.
    val blocks = combine(review.comments, review.draft) { comments, draft ->
        val committed = comments.map { comment ->
            EditorLineBlock(comment.id.toString(), comment.anchor.path, comment.anchor.lines.end) {
                // Each block is keyed by the comment id and sits below the anchor's end line.
                compose {
                    // Only the id is passed, so the card reads the comment from the live list and
                    // shows edits without waiting for a new block list.
                    ReviewCommentBlock(
                        review,
                        comment.id,
                        onHoverChange = remember(review, comment) { { hovering -> review.hover(comment.id, hovering) } },
                    )
                }
            }
        }
        // When draft is null there is no draft block, and listOfNotNull drops it.
        val pendingDraft = draft?.let { anchor ->
            EditorLineBlock(DRAFT_BLOCK_KEY, anchor.path, anchor.lines.end) {
                compose {
                    ReviewDraftCard(
                        onSubmit = remember(review) { review::submitDraft },
                        onCancel = remember(review) { review::cancelDraft },
                        modifier = Modifier.widthIn(max = ReviewCommentCardDefaults.MaxWidth),
                    )
                }
            }
        }
        // For example, two comments and a draft give three blocks with the draft last. The fixed
        // key allows at most one draft block.
        committed + listOfNotNull(pendingDraft)
    }.stateIn(lifetime.scope, SharingStarted.Eagerly, emptyList())
    ui.editorLineBlocks(blocks)
    // Highlight the lines of the highlighted comment, or nothing when there is none.
    val highlight = review.highlighted
        .map { c -> c?.let { EditorLineHighlight(it.anchor.path, it.anchor.lines.start..it.anchor.lines.end) } }
        .stateIn(lifetime.scope, SharingStarted.Eagerly, null)
    ui.editorLineHighlight(highlight)
}

/** Card for the comment with [id]; draws nothing once that comment is no longer in the list. */
@Composable
private fun ReviewCommentBlock(
    review: ReviewViewModel,
    id: ReviewCommentId,
    onHoverChange: (Boolean) -> Unit,
) {
    val comments by review.comments.collectAsState()
    // When a comment has been deleted but its block is still shown, the card draws nothing until
    // the block list drops it.
    val comment = comments.firstOrNull { it.id == id } ?: return
    ReviewCommentCard(
        comment = comment,
        onEdit = remember(review, id) { { body -> review.edit(id, body) } },
        onToggleCollapse = remember(review, id) { { review.toggleVisibility(id) } },
        onDelete = remember(review, id) { { review.delete(id) } },
        onHoverChange = onHoverChange,
        modifier = Modifier.widthIn(max = ReviewCommentCardDefaults.MaxWidth),
    )
}
