/*
 * Connects the review view model and panel navigation to the stateless review composables, and
 * registers the review panel as a bottom-edge overlay. The chip, header and panel each collect the
 * view model's state flows and pass plain values and callbacks downward. The header and panel
 * build their shared UI state through one remembered helper.
 */
package com.welterex.neo.frontend.review.presentation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.frontend.review.presentation.ReviewViewModel
import com.welterex.neo.ui.foundation.disclosure.OpenEdge
import com.welterex.neo.ui.foundation.disclosure.OverlayHostScope
import com.welterex.neo.ui.foundation.navigation.NavigationController
import kotlinx.collections.immutable.toImmutableList

@Composable
fun ReviewChip(
    viewModel: ReviewViewModel,
    navigation: NavigationController<PanelRoute>,
) {
    val comments by viewModel.comments.collectAsState()
    // The chip counts as selected only while the navigation's current route is exactly the review
    // route, so opening any other panel clears it.
    val current by navigation.current.collectAsState()
    ReviewChip(
        count = comments.size,
        active = current == PanelRoute.Review,
        onClick = { navigation.toggle(PanelRoute.Review) },
    )
}

@Composable
fun ReviewPanelHeader(
    viewModel: ReviewViewModel,
    navigation: NavigationController<PanelRoute>,
) {
    ReviewPanelHeader(
        review = rememberReviewUiState(viewModel),
        onDeleteAll = viewModel::deleteAll,
        onSendAll = {
            viewModel.sendAll()
            navigation.close(PanelRoute.Review)
        },
    )
}

@Composable
fun ReviewPanel(
    viewModel: ReviewViewModel,
) {
    ReviewPanel(
        review = rememberReviewUiState(viewModel),
        onGoTo = viewModel::goTo,
        onEdit = viewModel::edit,
        onToggleVisibility = viewModel::toggleVisibility,
        onDelete = viewModel::delete,
        onHover = viewModel::hover,
    )
}

@Composable
private fun rememberReviewUiState(viewModel: ReviewViewModel): ReviewUiState {
    val comments by viewModel.comments.collectAsState()
    val sendAllEnabled by viewModel.sendAllEnabled.collectAsState()
    // The UI state is rebuilt only when the view model, the comment list or the send-enabled flag
    // changes, so the shortcut is read again only on those changes.
    return remember(viewModel, comments, sendAllEnabled) {
        ReviewUiState(
            comments = comments.toImmutableList(),
            sendAllEnabled = sendAllEnabled,
            addCommentShortcut = viewModel.addCommentShortcut(),
        )
    }
}

fun OverlayHostScope<PanelRoute>.reviewSheet(
    header: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The sheet slides in from the bottom edge, and its content carries the "reviewPanel" tag.
    overlay(
        destination = PanelRoute.Review,
        edge = OpenEdge.Bottom,
        testTag = "reviewPanel",
        header = header,
        content = content,
    )
}
