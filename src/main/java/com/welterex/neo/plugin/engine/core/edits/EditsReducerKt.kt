@file:JvmName("EditsReducerKt")

package com.welterex.neo.plugin.engine.core.edits

import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.api.model.ToolKind
import com.welterex.neo.plugin.engine.core.EngineJournal
import com.welterex.neo.plugin.engine.core.project
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapNotNull

/**
 * The files a tool call edited, from its diff content. A path may be absent when the kind is
 * [ToolKind.DELETE] or the diff's new text is empty.
 */
internal fun editPaths(content: List<ToolContent>, kind: ToolKind): List<EditPath> =
    content.mapNotNull { item ->
        when (item) {
            is ToolContent.Diff -> EditPath(item.path, mayBeAbsent = kind == ToolKind.DELETE || item.newText.isEmpty())
            else -> null
        }
    }

/** Folds the journal through the [EditsReducer] and emits each signal a resulting state carries. */
fun EngineJournal.editSignals(): Flow<EditSignal> =
    project(EditsReducer()).mapNotNull { it.signal }
