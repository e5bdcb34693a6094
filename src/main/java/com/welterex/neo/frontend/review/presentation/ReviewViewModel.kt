/*
 * Presents a list of code-review comments and handles the user's actions on it: drafting a comment
 * on a line range, adding, editing, deleting, hiding or showing comments, stepping between them,
 * and sending them all to a chat. The comments live in ReviewService. This class holds only UI
 * state: the draft anchor, the focused and highlighted ids, and a sending flag. From these it
 * derives the highlighted comment, whether the review is active, and whether sending is enabled.
 * Each action records a telemetry interaction first, then changes local state or launches the
 * service call on the given scope.
 */
package com.welterex.neo.frontend.review.presentation

import com.welterex.neo.frontend.chat.ChatPlaceManager
import com.welterex.neo.frontend.chat.application.pending.SendPendingUseCase
import com.welterex.neo.frontend.chat.presentation.draft.DraftSlot
import com.welterex.neo.frontend.chat.presentation.runtime.acceptsMessages
import com.welterex.neo.frontend.navigation.NavigationEffect
import com.welterex.neo.frontend.review.OpenReviewCommentUseCase
import com.welterex.neo.frontend.review.ReviewAnchor
import com.welterex.neo.frontend.review.ReviewComment
import com.welterex.neo.frontend.review.ReviewCommentId
import com.welterex.neo.frontend.review.ReviewCommentText
import com.welterex.neo.frontend.review.ReviewLines
import com.welterex.neo.frontend.review.ReviewService
import com.welterex.neo.frontend.review.ReviewVisibility
import com.welterex.neo.frontend.telemetry.ControlTelemetry
import com.welterex.neo.telemetry.OccurrenceKind
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

public class ReviewViewModel internal constructor(
    private val scope: CoroutineScope,
    internal val review: ReviewService,
    places: ChatPlaceManager,
    private val sendReview: SendPendingUseCase<ReviewComment>,
    private val openComment: OpenReviewCommentUseCase,
    fileChanges: Flow<Path>,
    private val telemetry: ControlTelemetry,
    private val readAddCommentShortcut: () -> String? = { null },
) {
    // Keeps sends from overlapping. It is set by compareAndSet in sendAll and cleared in a finally
    // block, so a failed send enables sending again.
    private val sending = MutableStateFlow(false)

    // Buffered, so the non-suspending trySend in sendAll can queue an effect before any collector
    // is ready. receiveAsFlow hands each effect to exactly one collector.
    private val effectChannel = Channel<NavigationEffect>(Channel.BUFFERED)
    public val effects: Flow<NavigationEffect> = effectChannel.receiveAsFlow()

    // Starting point for goToNext and goToPrevious. Only open sets it; hover never does.
    private val focused = MutableStateFlow<ReviewCommentId?>(null)
    private val draftState = MutableStateFlow<ReviewAnchor?>(null)
    private val highlightedState = MutableStateFlow<ReviewCommentId?>(null)

    // Looks up the id again on every list change, so this becomes null once the highlighted
    // comment is deleted or when no id is set.
    public val highlighted: StateFlow<ReviewComment?> = combine(
        review.comments,
        highlightedState,
    ) { comments, id -> comments.firstOrNull { it.id == id } }
        .stateIn(scope, SharingStarted.Eagerly, null)
    public val draft: StateFlow<ReviewAnchor?> = draftState.asStateFlow()

    // The chat a review is sent to: the last focused place's active runtime,
    // as long as it accepts messages and no message is being edited there.
    private val target: StateFlow<ReviewTarget?> = places.lastFocused
        .transformLatest { place ->
            val binding = place.runtimeBinding
            // transformLatest cancels the inner flows whenever the focused place or its active
            // runtime changes, so only the current binding decides the target.
            emitAll(
                binding.active.transformLatest { active ->
                    emitAll(
                        if (active == null) {
                            flowOf(null)
                        } else {
                            // The target is null while the chat does not accept messages or while
                            // the draft store reports editing for this chat's started slot.
                            combine(
                                active.chat.projection,
                                binding.draftStore.editing(DraftSlot.Started(active.chatId)),
                            ) { projection, editing ->
                                if (projection.acceptsMessages && !editing) ReviewTarget(place, active) else null
                            }
                        },
                    )
                },
            )
        }.stateIn(scope, SharingStarted.Eagerly, null)

    public val comments: StateFlow<List<ReviewComment>> = review.comments
    public val active: StateFlow<Boolean> = comments
        .map { it.isNotEmpty() }
        .stateIn(scope, SharingStarted.Eagerly, false)

    // For example, three comments with a valid target enable sending, but it turns off while a
    // send is running and turns on again when the send ends.
    public val sendAllEnabled: StateFlow<Boolean> = combine(
        comments,
        target,
        sending,
    ) { comments, target, sending -> comments.isNotEmpty() && target != null && !sending }
        .stateIn(scope, SharingStarted.Eagerly, false)

    init {
        // Runs until the scope is cancelled. Paths are refreshed one at a time in arrival order,
        // so a slow refresh delays the ones after it.
        scope.launch { fileChanges.collect { review.refresh(it) } }
    }

    public fun addCommentShortcut(): String? = readAddCommentShortcut()

    public fun sendAll() {
        // With no target, nothing is recorded and no send starts.
        val (place, runtime) = target.value ?: return
        // An atomic check-and-set, so two quick calls start only one send.
        if (!sending.compareAndSet(expect = false, update = true)) return
        record(ReviewControl.SEND_REVIEW)
        // The place is revealed before the send starts. The result of trySend is ignored.
        effectChannel.trySend(NavigationEffect.RevealPlace(place))
        scope.launch {
            try {
                sendReview(runtime)
            } finally {
                sending.value = false
            }
        }
    }

    public fun delete(id: ReviewCommentId) {
        record(ReviewControl.DELETE_COMMENT)
        scope.launch { review.delete(id) }
    }

    public fun deleteAll() {
        record(ReviewControl.DELETE_ALL_COMMENTS)
        scope.launch { review.clear() }
    }

    public fun edit(id: ReviewCommentId, text: String) {
        record(ReviewControl.EDIT_COMMENT)
        scope.launch { review.edit(id, text) }
    }

    public fun toggleVisibility(id: ReviewCommentId) {
        // Reads the current snapshot synchronously. An unknown id does nothing and records no
        // telemetry.
        val comment = review.comments.value.firstOrNull { it.id == id } ?: return
        val next = when (comment.visibility) {
            ReviewVisibility.SHOWN -> ReviewVisibility.HIDDEN
            ReviewVisibility.HIDDEN -> ReviewVisibility.SHOWN
        }
        record(ReviewControl.TOGGLE_VISIBILITY)
        scope.launch { review.setVisibility(id, next) }
    }

    // Unlike goToNext and goToPrevious, this only looks up a comment. It does not change focus or
    // highlight and records nothing.
    public fun next(current: ReviewCommentId?): ReviewComment? = review.next(current)

    public fun previous(current: ReviewCommentId?): ReviewComment? = review.previous(current)

    public fun startComment(path: Path, startLine: Int, endLine: Int) {
        record(ReviewControl.START_COMMENT)
        // When ReviewLines.of returns null, the draft is cleared, so any earlier draft is dropped
        // as well.
        draftState.value = ReviewLines.of(startLine, endLine)?.let {
            ReviewAnchor(path = path, lines = it)
        }
    }

    public fun cancelDraft() {
        record(ReviewControl.CANCEL_COMMENT)
        draftState.value = null
    }

    public fun submitDraft(text: String) {
        val anchor = draftState.value ?: return
        // Text that ReviewCommentText rejects leaves the draft open and records nothing.
        if (ReviewCommentText.of(text) == null) return
        record(ReviewControl.ADD_COMMENT)
        scope.launch {
            // If add returns null, the draft is kept so the user can try again.
            review.add(anchor, text) ?: return@launch
            // Clears the draft only if it still holds this anchor. A new draft started while add
            // was running is kept.
            draftState.compareAndSet(anchor, null)
        }
    }

    public fun goToNext() {
        record(ReviewControl.NEXT_COMMENT)
        open(review.next(focused.value))
    }

    public fun goToPrevious() {
        record(ReviewControl.PREVIOUS_COMMENT)
        open(review.previous(focused.value))
    }

    public fun goTo(comment: ReviewComment?) {
        record(ReviewControl.GO_TO_COMMENT)
        open(comment)
    }

    private fun record(control: ReviewControl) {
        telemetry.interacted(
            control = control.control,
            kind = OccurrenceKind.USER_ACTION,
            mentionKinds = control.mentionKinds?.mapTo(LinkedHashSet()) { it.reported },
        )
    }

    // Focus, highlight and the open use case always change together, so later next and previous
    // steps start from the comment that was opened.
    private fun open(comment: ReviewComment?) {
        comment ?: return
        focused.value = comment.id
        highlightedState.value = comment.id
        openComment(comment)
    }

    public fun hover(id: ReviewCommentId, inside: Boolean) {
        // Leaving a comment clears the highlight only if it still belongs to that id. For example,
        // entering B and then leaving A keeps B highlighted.
        if (inside) highlightedState.value = id
        else highlightedState.compareAndSet(expect = id, update = null)
    }
}
