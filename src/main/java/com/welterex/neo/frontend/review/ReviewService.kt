/*
 * Keeps review comments anchored to line ranges of files, stores them through ReviewRepository and
 * publishes them as a sorted StateFlow. Every change goes through mutate, which serializes edits
 * with a mutex, loads stored comments on first use and marks each comment CURRENT or OUTDATED by
 * comparing its range's text now with its saved snapshot. Navigation reads the published sorted
 * list without taking the lock.
 */
package com.welterex.neo.frontend.review

import java.nio.file.Path
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import mu.KotlinLogging

internal class ReviewService(
    scope: CoroutineScope,
    private val repository: ReviewRepository,
    private val readText: (Path) -> String?,
) {
    private val state = MutableStateFlow<Map<ReviewCommentId, ReviewComment>>(emptyMap())
    private val mutex = Mutex()
    /**
     * Read and written only inside mutate under the mutex; it becomes true after the first
     * repository load.
     */
    private var loaded = false

    /**
     * Started eagerly so step can read value without a collector; it stays empty until the first
     * load publishes.
     */
    val comments: StateFlow<List<ReviewComment>> =
        state.map { it.values.sortedWith(reviewOrder) }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())

    init {
        // An identity transform triggers the initial load and status check at startup; the
        // unchanged map means nothing is written.
        scope.launch { mutate { it } }
    }

    suspend fun add(anchor: ReviewAnchor, text: String): ReviewCommentId? {
        val commentText = ReviewCommentText.of(text) ?: return null
        var added: ReviewCommentId? = null
        // added is set only when the file was read and the range text extracted; otherwise the map
        // is returned unchanged and null is returned.
        mutate { comments ->
            val snapshot = readText(anchor.path)?.let { anchor.lines.textIn(it) }
                ?: return@mutate comments
            val comment = ReviewComment(
                id = ReviewCommentId(UUID.randomUUID()),
                anchor = anchor,
                text = commentText,
                rangeSnapshot = snapshot,
                status = ReviewStatus.CURRENT,
                visibility = ReviewVisibility.SHOWN,
                createdAt = Clock.System.now(),
            )
            added = comment.id
            comments + (comment.id to comment)
        }
        return added
    }

    suspend fun edit(id: ReviewCommentId, text: String) {
        val commentText = ReviewCommentText.of(text) ?: return
        modify(id) { it.copy(text = commentText) }
    }

    suspend fun delete(id: ReviewCommentId) = mutate { it - id }

    suspend fun remove(sent: Collection<ReviewComment>) {
        // Only comments whose text still equals the sent text are removed, so a comment edited
        // after sending is kept.
        val removal = sent.associate { it.id to it.text }
        mutate { comments -> comments.filterValues { removal[it.id] != it.text } }
    }

    suspend fun clear() = mutate { emptyMap() }

    suspend fun setVisibility(id: ReviewCommentId, visibility: ReviewVisibility) =
        modify(id) { it.copy(visibility = visibility) }

    fun next(current: ReviewCommentId?) = step(current, +1)

    fun previous(current: ReviewCommentId?) = step(current, -1)

    suspend fun refresh(path: Path) {
        mutate { comments ->
            if (comments.values.any { it.anchor.path == path }) withStatuses(comments, setOf(path)) else comments
        }
    }

    private fun withStatuses(
        comments: Map<ReviewCommentId, ReviewComment>,
        paths: Set<Path>,
    ): Map<ReviewCommentId, ReviewComment> {
        // Each path is read once, not once per comment.
        val texts = paths.associateWith(readText)
        return comments.mapValues { (_, comment) ->
            if (comment.anchor.path !in paths) return@mapValues comment
            comment.copy(status = statusOf(comment, texts[comment.anchor.path]))
        }
    }

    private fun statusOf(comment: ReviewComment, fileText: String?): ReviewStatus {
        // An unreadable file yields null, which differs from any non-null snapshot and so gives
        // OUTDATED.
        val current = fileText?.let { comment.anchor.lines.textIn(it) }
        return if (current == comment.rangeSnapshot) ReviewStatus.CURRENT else ReviewStatus.OUTDATED
    }

    private fun step(current: ReviewCommentId?, delta: Int): ReviewComment? {
        val list = comments.value
        if (list.isEmpty()) return null
        // This gives -1 when current is null or no longer listed, and the next line then starts
        // from either end.
        val index = list.indexOfFirst { current != null && it.id == current }
        if (index < 0) return if (delta > 0) list.first() else list.last()
        // The double modulo keeps negative steps in range: with 3 items at index 0 and delta -1,
        // (-1 % 3 + 3) % 3 = 2 wraps to the last item.
        return list[((index + delta) % list.size + list.size) % list.size]
    }

    private suspend fun modify(id: ReviewCommentId, transform: (ReviewComment) -> ReviewComment) {
        mutate { comments ->
            val comment = comments[id] ?: return@mutate comments
            comments + (id to transform(comment))
        }
    }

    // Loads stored comments on first use, applies the change and persists it when the map changed.
    private suspend fun mutate(transform: (Map<ReviewCommentId, ReviewComment>) -> Map<ReviewCommentId, ReviewComment>) {
        // NonCancellable lets a load or write that has started finish even if the caller is
        // cancelled.
        withContext(NonCancellable) {
            mutex.withLock {
                if (!loaded) {
                    val stored = repository.load().associateBy { it.id }
                    // Statuses are recomputed for every stored path, since file contents are
                    // compared afresh against each snapshot.
                    state.value = withStatuses(stored, stored.values.map { it.anchor.path }.toSet())
                    loaded = true
                }
                val current = state.value
                val next = transform(current)
                // An unchanged result skips both publishing and writing.
                if (next != current) {
                    state.value = next
                    // A failed write is only logged; the new map stays published in memory.
                    runCatching { repository.write(next.values) }.onFailure { logger.warn(it) { "Failed to write review" } }
                }
            }
        }
    }
}

private val logger = KotlinLogging.logger {}
