/*
 * When the newest chat key changes, a list resting at the top is scrolled back to item 0. A
 * remembered FollowedChat keeps the last key between compositions.
 */
package com.welterex.neo.frontend.history.presentation.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember

/**
 * Scrolls the list back to the top when the newest chat changes, if the list was already at the
 * top and not scrolling.
 */
@Composable
internal fun FollowNewestChats(
    listState: LazyListState,
    newestChatKey: String?,
) {
    // The holder is seeded with the first key, so the initial composition never scrolls.
    val followed = remember { FollowedChat(key = newestChatKey) }
    SideEffect {
        if (followed.key == newestChatKey) return@SideEffect

        followed.key = newestChatKey
        if (isAtTop(listState) && !listState.isScrollInProgress) listState.requestScrollToItem(index = 0)
    }
}

private fun isAtTop(listState: LazyListState): Boolean = listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
