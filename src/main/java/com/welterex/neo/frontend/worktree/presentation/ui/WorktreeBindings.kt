/*
 * Connects the worktree view model and panel navigation to the stateless worktree composables.
 * WorktreeSelector collects view-model state, narrows it to the chat's starting directory, and
 * turns row taps into view-model calls. Create calls startCreation and then opens the new-worktree
 * panel. NewWorktreePanel collects creation status and branches, and closes that panel each time
 * the view model emits a created event. newWorktreeSheet registers the panel as a bottom-edge
 * overlay.
 */
package com.welterex.neo.frontend.worktree.presentation.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import com.welterex.neo.frontend.navigation.PanelRoute
import com.welterex.neo.frontend.worktree.presentation.WorktreeRowUiState
import com.welterex.neo.frontend.worktree.presentation.WorktreeViewModel
import com.welterex.neo.ui.foundation.disclosure.OpenEdge
import com.welterex.neo.ui.foundation.disclosure.OverlayHostScope
import com.welterex.neo.ui.foundation.navigation.NavigationController
import java.nio.file.Path
import kotlinx.collections.immutable.toImmutableList

@Composable
fun WorktreeSelector(
    viewModel: WorktreeViewModel,
    startedCwd: Path?,
    navigation: NavigationController<PanelRoute>
) {
    val uiState by viewModel.uiState.collectAsState()
    // Called again on every recomposition with the latest collected state; startedCwd may be null.
    val state = viewModel.forChat(uiState, startedCwd)
    WorktreeSelector(
        state = state,
        onOpen = remember(viewModel) { viewModel::refresh },
        onSelect = remember(viewModel) { { row: WorktreeRowUiState -> viewModel.select(row.path) } },
        onAdd = remember(viewModel, navigation) {
            {
                viewModel.startCreation()
                navigation.open(PanelRoute.NewWorktree)
            }
        }
    )
}

@Composable
fun NewWorktreePanel(
    viewModel: WorktreeViewModel,
    navigation: NavigationController<PanelRoute>
) {
    val status by viewModel.creation.collectAsState()
    val branches by viewModel.branches.collectAsState()
    // Close the sheet once a worktree has been created.
    LaunchedEffect(viewModel, navigation) {
        viewModel.created.collect { navigation.close(PanelRoute.NewWorktree) }
    }
    NewWorktreePanel(
        status = status,
        branches = branches.toImmutableList(),
        proposedDirectory = remember(viewModel) { viewModel::proposedDirectory },
        onCreate = remember(viewModel) { viewModel::create },
        onCancel = remember(navigation) { { navigation.close(PanelRoute.NewWorktree) } },
        onBranchesOpen = remember(viewModel) { viewModel::refreshBranches }
    )
}

/**
 * The header is the form's title and the caller supplies the body.
 */
fun OverlayHostScope<PanelRoute>.newWorktreeSheet(content: @Composable ColumnScope.() -> Unit) {
    overlay(
        destination = PanelRoute.NewWorktree,
        edge = OpenEdge.Bottom,
        testTag = "newWorktreePanel",
        header = { NewWorktreeHeader() },
        content = content
    )
}
