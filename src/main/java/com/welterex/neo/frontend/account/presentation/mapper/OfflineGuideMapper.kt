/*
 * Turns the domain offline guide into its UI state. An available guide carries the caller's
 * expanded flag, while a locked one keeps only its eligible plans, copied into an immutable list.
 */
package com.welterex.neo.frontend.account.presentation.mapper

import com.welterex.neo.frontend.account.domain.model.OfflineGuide
import com.welterex.neo.frontend.account.presentation.state.OfflineGuideUiState

import kotlinx.collections.immutable.toImmutableList

/**
 * Maps the offline guide to its UI state; [expanded] applies only when the guide is available.
 */
internal fun OfflineGuide.toUiState(expanded: Boolean): OfflineGuideUiState = when (this) {
    OfflineGuide.Available -> OfflineGuideUiState.Available(expanded)
    is OfflineGuide.Locked -> OfflineGuideUiState.Locked(eligiblePlans = eligiblePlans.toImmutableList())
}
