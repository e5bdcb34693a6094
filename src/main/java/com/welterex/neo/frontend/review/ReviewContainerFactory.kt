/*
 * Assembles the review slice on the workspace lifetime's scope. It builds a service backed by a
 * repository file in the working directory and by a reader that returns a file's whole text. It
 * builds a view model fed by that service, by workspace file changes and by telemetry. A
 * navigation adapter turns the view model's effects into place, tab and settings navigation. An
 * editor selection action is registered whose handler starts a comment on the selected lines. Each
 * call to create builds a fresh set of these and starts another adapter.
 */
package com.welterex.neo.frontend.review

import com.welterex.neo.frontend.chat.ChatPlaceManager
import com.welterex.neo.frontend.chat.presentation.tab.ChatTabManager
import com.welterex.neo.frontend.navigation.NavigationEffectAdapter
import com.welterex.neo.frontend.review.presentation.ReviewViewModel
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.platform.facade.files.TextRange
import com.welterex.neo.platform.facade.workspace.WorkspaceContext
import com.welterex.neo.ui.foundation.text.UiText

class ReviewContainerFactory(
    private val ctx: WorkspaceContext,
    private val places: ChatPlaceManager,
    private val controlTelemetry: ControlTelemetry,
    private val tabs: ChatTabManager,
    private val resolveText: (UiText) -> String,
) {
    fun create(): ReviewContainer {
        // All collaborators built below share this one scope, taken from the workspace lifetime.
        val scope = ctx.lifetime.scope
        // The bundle's snapshots are read through the workspace files;
        // a file without stats reads as null.
        val service = ReviewService(
            scope,
            ReviewRepository(ReviewRepository.workspaceFile(ctx.workspace.workingDirectory)),
        ) { path -> ctx.files.stats(path)?.let { ctx.files.readRange(path, TextRange(0, it.length)) } }
        // The trailing lambda looks up the shortcut for the same action id that is registered
        // below, at the moment the lambda is invoked.
        val reviews = ReviewViewModel(
            scope,
            service,
            places,
            sendReviewUseCase(service),
            OpenReviewCommentUseCase(ctx.workspace),
            ctx.files.changes,
            controlTelemetry,
        ) { ctx.ui.actionShortcut(ADD_REVIEW_COMMENT_ACTION_ID) }
        // The review slice navigates via effects; the adapter collects them
        // and calls the navigators.
        NavigationEffectAdapter(
            reviews.effects,
            places,
            tabs,
            showSettings = { ctx.ui.showSettings() },
        ).start(scope)

        // Registers the editor action that starts a comment on the selection.
        ctx.ui.editorSelectionAction(
            id = ADD_REVIEW_COMMENT_ACTION_ID,
            text = { resolveText(ADD_REVIEW_COMMENT_ACTION_TEXT) },
        ) { selection ->
            reviews.startComment(selection.path, selection.start.line, selection.end.line)
        }
        // Only the view model is returned, and the factory itself keeps none of the objects it
        // built.
        return ReviewContainer(reviews)
    }

    private companion object {
        /**
         * This id ties the registered editor action to the shortcut lookup passed to the view
         * model, so both places must use this constant.
         */
        const val ADD_REVIEW_COMMENT_ACTION_ID = "Neo.AddReviewComment"
        /**
         * This is turned into a string through resolveText each time the action's text lambda
         * runs, not once at construction.
         */
        val ADD_REVIEW_COMMENT_ACTION_TEXT: UiText.Resource = UiText.Resource("action.addReviewComment")
    }
}
