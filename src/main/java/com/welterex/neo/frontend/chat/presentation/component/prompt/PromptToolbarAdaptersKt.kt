/*
 * Maps backend option UI state to prompt-widget options, wrapping the label as raw text and
 * converting the status to a dot status.
 */
@file:JvmName("PromptToolbarAdaptersKt")

package com.welterex.neo.frontend.chat.presentation.component.prompt

import com.welterex.neo.frontend.agent.presentation.component.dotStatus
import com.welterex.neo.frontend.agent.presentation.state.BackendOptionUiState
import com.welterex.neo.ui.foundation.prompt.PromptBackendOption
import com.welterex.neo.ui.foundation.text.rawText

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

/** Chat-state to prompt-widget adapters. */
fun BackendOptionUiState.toPromptOption(): PromptBackendOption =
    PromptBackendOption(
        id = id,
        label = rawText(label),
        status = status.dotStatus(),
    )

/**
 * Order and duplicates carry over unchanged, an empty input gives an empty list, and the result is
 * immutable.
 */
fun List<BackendOptionUiState>.toPromptOptions(): ImmutableList<PromptBackendOption> = map { it.toPromptOption() }.toImmutableList()
