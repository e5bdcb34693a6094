/*
 * Keeps a lazy chat list pinned to its newest item until the user scrolls away from the bottom. A
 * LaunchedEffect keyed on listState watches scroll activity and the bottom edge of the list
 * together, then sorts each change into one of three cases: scrolling, a scroll that has just
 * ended, or idle growth or resizing. The two flags live only inside the effect, so they reset to
 * following whenever a new listState is passed in.
 */
package com.welterex.neo.frontend.chat.presentation.component.message

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow

/**
 * While [listState] reports [LazyListState.isScrollInProgress], this tracker
 * records whether the user has scrolled to the newest message (bottom).
 *
 * After scrolling ends, if the user was not at the bottom, new messages must
 * not yank the viewport.
 */
@Composable
fun FollowNewestMessages(listState: LazyListState) {
    LaunchedEffect(listState) {
        var followMessages = true
        var hasEndedScroll = false

        // snapshotFlow emits only when the pair differs from the last one, so idle frames do
        // nothing; a new item or a resized last item emits while idle and triggers the follow
        // step.
        snapshotFlow {
            listState.isScrollInProgress to listState.bottomEdge()
        }.collect { (isScrolling, _) ->
            when {
                // User is scrolling
                isScrolling -> hasEndedScroll = true

                // User just stopped scrolling - check if we're at the newest message
                hasEndedScroll -> {
                    hasEndedScroll = false
                    // Following resumes only if the scroll stopped near the bottom; otherwise
                    // later content leaves the viewport where the user put it.
                    followMessages = listState.isScrolledToEnd()
                }

                // New content arrived and we're following - scroll to newest message.
                // Scrolling by Int.MAX_VALUE pushes past the end of the list so
                // Compose clamps it to exactly the bottom.
                followMessages -> {
                    val lastIndex = listState.layoutInfo.totalItemsCount - 1
                    // An empty list gives -1, so no scroll is requested.
                    if (lastIndex >= 0) {
                        listState.requestScrollToItem(lastIndex, Int.MAX_VALUE)
                    }
                }
            }
        }
    }
}

/**
 * A snapshot of the bottom edge of the last visible item, plus
 * total item count. This tuple changes when either (a) a new item
 * is added, or (b) items change size.
 */
private fun LazyListState.bottomEdge(): Pair<Int, Int> {
    val info = layoutInfo
    // For example, a last visible item at offset 900 with size 120 gives 1020; with no visible
    // items the edge is 0.
    return info.totalItemsCount to (info.visibleItemsInfo.lastOrNull()?.let { it.offset + it.size } ?: 0)
}

/**
 * Returns `true` if nothing is visible, or if the last item is visible and the
 * end of the content is within [END_THRESHOLD_PX] of the
 * viewport's bottom edge (accounting for end content padding).
 */
internal fun LazyListState.isScrolledToEnd(): Boolean {
    val info = layoutInfo
    val lastItem = info.visibleItemsInfo.lastOrNull() ?: return true

    val isAtLastItem = lastItem.index >= info.totalItemsCount - 1
    if (!isAtLastItem) return false

    // Example: viewportEndOffset 2000 with 16 of end padding gives 1984; a contentBottom of 1990
    // is within 1984 + 8, so this returns true.
    val viewportBottom = info.viewportEndOffset - info.afterContentPadding
    val contentBottom = lastItem.offset + lastItem.size
    return contentBottom <= viewportBottom + END_THRESHOLD_PX
}

private const val END_THRESHOLD_PX = 8
