/*
 * Renders the chat history tool window. The first HistoryScreen collects the view model's state
 * and passes it, with dispatch, to the stateless overload. That overload lays out a search slot,
 * an optional error card and a lazy list of grouped chats. Its only local state is the row whose
 * inline action is open, which Escape or any tap clears. All groups render through one shared
 * HistoryRowsState, and the derived row keys feed FollowNewestChats and rememberChatKeysChanged.
 */
package com.welterex.neo.frontend.history.presentation.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.welterex.neo.frontend.chat.presentation.theme.ToolWindowDefaults
import com.welterex.neo.frontend.history.presentation.action.HistoryAction
import com.welterex.neo.frontend.history.presentation.component.HistoryGroupEditPort
import com.welterex.neo.frontend.history.presentation.component.HistoryNoMatch
import com.welterex.neo.frontend.history.presentation.component.HistoryRowDecoration
import com.welterex.neo.frontend.history.presentation.component.HistorySearchField
import com.welterex.neo.frontend.history.presentation.component.InlineHistoryRowAction
import com.welterex.neo.frontend.history.presentation.component.UndecoratedHistoryRows
import com.welterex.neo.frontend.history.presentation.state.ChatHistoryUiState
import com.welterex.neo.frontend.history.presentation.theme.HistoryScreenDefaults
import com.welterex.neo.frontend.history.presentation.viewmodel.HistoryViewModel
import com.welterex.neo.ui.foundation.card.ErrorCard
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.stringResource
import kotlinx.collections.immutable.toImmutableList
import org.jetbrains.jewel.ui.component.VerticalScrollbar

/** Collects the view model's state and dispatches actions back to it. */
@Composable
fun HistoryScreen(viewModel: HistoryViewModel) {
    val state by viewModel.uiState.collectAsState()
    HistoryScreen(state = state, onAction = viewModel::dispatch)
}

/** Stateless history list with search field, error card and grouped chat rows. */
@Composable
fun HistoryScreen(
    state: ChatHistoryUiState,
    onAction: (HistoryAction) -> Unit,
    modifier: Modifier = Modifier,
    search: @Composable () ->
    Unit = {
        HistorySearchField(state.query, { onAction(HistoryAction.SearchChanged(it)) }, Modifier.padding(bottom = HistoryScreenDefaults.SearchBottomPadding))
    },
    header: (@Composable () -> Unit)? = null,
    groupEdit: HistoryGroupEditPort? = null,
    decoration: HistoryRowDecoration = UndecoratedHistoryRows,
) {
    val listState = rememberLazyListState()
    // One value for the whole screen, shared with every row through HistoryRowsState, so at most
    // one inline row action is open at a time.
    var openAction by remember { mutableStateOf<InlineHistoryRowAction?>(null) }
    // The ungrouped group, when present, comes first, which matches the render order below and
    // makes its first chat the top row.
    val groups = listOfNotNull(state.ungrouped) + state.groups
    val rowKeys =
        remember(state.ungrouped, state.groups) {
            groups
                .flatMap { group -> group.chats.map { it.key } }
                .toImmutableList()
        }
    // The key is null when there are no groups or when the first group has no chats.
    FollowNewestChats(listState, groups.firstOrNull()?.chats?.firstOrNull()?.key)
    val rowsNew = rememberChatKeysChanged(rowKeys)
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown && event.key == Key.Escape && openAction != null) {
                        openAction = null
                        true
                    } else {
                        false
                    }
                }.pointerInput(Unit) {
                    // Keyed on Unit, so the detector is installed once; each tap writes the state
                    // directly.
                    detectTapGestures(onTap = { openAction = null })
                }.padding(ToolWindowDefaults.ContentPadding),
    ) {
        search()

        state.error?.let { error ->
            ErrorCard(error.asString(), Modifier.padding(bottom = 6.dp))
        }

        val noGroups = groups.isEmpty()
        // An empty history with a blank query shows no message, only a search with no matches
        // does.
        val noResults = noGroups && state.query.isNotBlank()

        Box(modifier = Modifier.fillMaxSize()) {
            // The message is placed before the list in the Box, so the list draws above it.
            if (noResults) {
                HistoryNoMatch(
                    stringResource(NO_MATCH),
                    modifier = Modifier.align(Alignment.Center),
                )
            }
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                if (header != null) item(key = HEADER_KEY) { header() }
                // all is true on an empty groups list, so an empty history that is refreshing
                // under a blank query still shows the shimmer.
                if (!noResults && groups.all { it.chats.isEmpty() } && state.isRefreshing) {
                    item(key = "sessions-loading") {
                        ShimmerText(stringResource("history.loading"), modifier = historyItemAnimation(rowsNew))
                    }
                }
                // One instance is shared by the ungrouped chats and every group, so all rows see
                // the same query, open action and new-row keys.
                val rows =
                    HistoryRowsState(
                        query = state.query,
                        onAction = onAction,
                        inlineAction = openAction,
                        onInlineActionChange = { openAction = it },
                        groupEdit = groupEdit,
                        animateRows = rowsNew,
                        decoration = decoration,
                    )
                state.ungrouped?.let { historyGroupChats(it, rows) }
                state.groups.forEach { group -> historyGroup(group, rows) }
            }
            // The scrollbar shares listState with the list and sits at the right edge, shifted by
            // scrollbarOutset.
            VerticalScrollbar(listState, modifier = Modifier.align(Alignment.CenterEnd).offset(x = HistoryScreenDefaults.ScrollbarOutset))
        }
    }
}

/**
 * Item keys in one LazyColumn must be unique, so this key and "sessions-loading" must never equal
 * a chat key.
 */
private const val HEADER_KEY = "history-header"
private const val NO_MATCH = "history.noMatch"
