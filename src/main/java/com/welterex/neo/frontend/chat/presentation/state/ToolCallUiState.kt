/*
 * Holds the display state of one tool call: its id, kind, raw status, optional display status,
 * title segments, description, raw input and content. Task id, locations, diff stats and
 * comparisons default to null or empty lists.
 */
package com.welterex.neo.frontend.chat.presentation.state

import com.welterex.neo.frontend.chat.domain.model.TitleSegment
import com.welterex.neo.frontend.chat.domain.model.diffsession.FileComparison
import com.welterex.neo.plugin.engine.api.model.ToolCallLocation
import com.welterex.neo.plugin.engine.api.model.ToolCallStatus
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.api.model.ToolKind

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf

/**
 * Equality is structural over every field, so two states with the same id but different content
 * are unequal.
 */
data class ToolCallUiState(
    val toolCallId: String,
    val kind: ToolKind,
    val status: ToolCallStatus,
    val displayStatus: ToolCallDisplayStatus?,
    val titleSegments: ImmutableList<TitleSegment>,
    val description: String?,
    val rawInput: String?,
    val content: ImmutableList<ToolContent>,
    val stoppableTaskId: String? = null,
    val locations: ImmutableList<ToolCallLocation> = persistentListOf(),
    val diffStats: DiffStats? = null,
    val comparisons: ImmutableList<FileComparison> = persistentListOf(),
)
