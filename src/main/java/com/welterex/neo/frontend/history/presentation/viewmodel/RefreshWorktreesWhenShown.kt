/*
 * Refreshes worktrees each time the visibility flow switches to true.
 */
package com.welterex.neo.frontend.history.presentation.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Suspends for as long as the visible flow runs. Repeated equal values are dropped, so staying
 * visible refreshes only once.
 */
internal suspend fun HistoryViewModel.refreshWorktreesWhenShown(
    visible: Flow<Boolean>,
) = visible
    .distinctUntilChanged()
    .collect { isVisible ->
        if (isVisible) refreshWorktrees()
    }
