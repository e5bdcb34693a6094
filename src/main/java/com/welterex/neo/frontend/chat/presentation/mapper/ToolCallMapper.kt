/*
 * Turns engine chat elements (tool calls, permission requests and async tasks) into
 * ToolCallUiState rows for the chat view. For a tool call, the title is parsed into segments with
 * resolved paths. Edit calls also get reported line numbers on their file links, summed diff stats
 * tied to the trailing title link, and per-file comparisons. The display status combines the
 * tool's own status with the engine state and any pending permission. A task either gets its own
 * card through asyncTaskToolCall, or is found with tasksByLaunchingToolCall and folded onto its
 * launching row with launching.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.application.port.ToolPathResolver
import com.welterex.neo.frontend.chat.domain.model.PathTargetKind
import com.welterex.neo.frontend.chat.domain.model.TitleSegment
import com.welterex.neo.frontend.chat.domain.model.diffsession.DiffLineKind
import com.welterex.neo.frontend.chat.domain.model.diffsession.FileComparison
import com.welterex.neo.frontend.chat.domain.model.diffsession.diffLines
import com.welterex.neo.frontend.chat.presentation.state.DiffStats
import com.welterex.neo.frontend.chat.presentation.state.ToolCallDisplayStatus
import com.welterex.neo.frontend.chat.presentation.state.ToolCallUiState
import com.welterex.neo.plugin.engine.api.host.PermissionRequest
import com.welterex.neo.plugin.engine.api.model.LineColumn
import com.welterex.neo.plugin.engine.api.model.LinePosition
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.ToolCallLocation
import com.welterex.neo.plugin.engine.api.model.ToolCallStatus
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.api.model.ToolKind
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.RuntimeState
import java.nio.file.Path
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

/**
 * Builds the row for one tool call; only EDIT calls get line positions on title links and diff
 * stats, while diff comparisons are built for any call whose content has diffs.
 */
internal fun toolCallUiState(
    tool: ChatElement.ToolCall,
    resolver: ToolPathResolver,
    engineState: RuntimeState,
    hasPendingPermission: Boolean,
): ToolCallUiState {
    val isEdit = tool.kind == ToolKind.EDIT
    val parsed = parseToolTitle(tool.title, resolver::resolve)
    val titleSegments = if (isEdit) parsed.atReportedLines(tool.locations, resolver) else parsed
    // The stats are null for non-edit calls or when there is no Diff content, and endingLinkIndex
    // marks which title segment the stats sit next to.
    val diffStats = tool.content.takeIf { isEdit }?.diffStats()?.copy(
        linkSegmentIndex = titleSegments.endingLinkIndexTo(tool.content.editedPaths(resolver)),
    )
    return ToolCallUiState(
        toolCallId = tool.toolCallId,
        kind = tool.kind,
        status = tool.status,
        displayStatus = toolCallDisplayStatus(tool.status, engineState, hasPendingPermission),
        titleSegments = titleSegments.toImmutableList(),
        description = if (tool.kind == ToolKind.EXECUTE) toolDescription(tool.rawInput) else null,
        rawInput = tool.rawInput,
        content = tool.content.toImmutableList(),
        locations = tool.locations.toImmutableList(),
        diffStats = diffStats,
        comparisons = tool.content.comparisons(resolver),
    )
}

/**
 * A diff whose path the resolver can't resolve is dropped, and a missing oldText becomes an empty
 * before text, so the whole new text counts as the change.
 */
private fun List<ToolContent>.comparisons(resolver: ToolPathResolver): ImmutableList<FileComparison> =
    filterIsInstance<ToolContent.Diff>()
        .mapNotNull { diff ->
            val path = resolver.resolve(diff.path)?.path ?: return@mapNotNull null
            FileComparison(path = path, before = diff.oldText.orEmpty(), after = diff.newText)
        }.toImmutableList()

/** Stats summed across every diff of the tool call. */
private fun List<ToolContent>.diffStats(): DiffStats? =
    filterIsInstance<ToolContent.Diff>()
        .map { it.diffStats() }
        .reduceOrNull { total, next -> total.plus(next) }

/** A diff's added and removed line counts, from [diffLines]. */
private fun ToolContent.Diff.diffStats(): DiffStats {
    val lines = diffLines(oldText, newText)
    return DiffStats(
        addedLines = lines.count { it.kind == DiffLineKind.ADDED },
        removedLines = lines.count { it.kind == DiffLineKind.REMOVED },
    )
}

/**
 * Attach reported line numbers to edit-title file links: a link that already
 * has a position keeps it; one without gets the line the agent reported for
 * its path.
 */
private fun List<TitleSegment>.atReportedLines(
    locations: List<ToolCallLocation>,
    resolver: ToolPathResolver,
): List<TitleSegment> {
    // Maps each resolved path to its reported line, skipping locations with no line or an
    // unresolvable path; distinctBy keeps the first line per path, so locations a.kt:10 then
    // a.kt:40 give a.kt → 10.
    val lineByPath = locations
        .mapNotNull { location ->
            val line = location.line ?: return@mapNotNull null
            val path = resolver.resolve(location.path)?.path ?: return@mapNotNull null
            path to line
        }
        .distinctBy { (path, _) -> path }
        .toMap()
    // With no usable line the segments are returned as they are, which skips the map below.
    if (lineByPath.isEmpty()) return this
    return map { segment ->
        val link = segment as? TitleSegment.Link ?: return@map segment
        val target = link.target
        if (target.kind == PathTargetKind.FILE && target.position == null) {
            val line = target.path?.let(lineByPath::get)
            if (line != null) {
                // The column is always 1, since locations carry only a line.
                link.copy(target = target.copy(position = LinePosition(line, LineColumn.At(1))))
            } else {
                segment
            }
        } else {
            segment
        }
    }
}

/**
 * These are the resolved paths of the call's diffs; the title link must point at one of them to
 * earn the stats.
 */
private fun List<ToolContent>.editedPaths(resolver: ToolPathResolver): Set<Path> =
    filterIsInstance<ToolContent.Diff>()
        .mapNotNull { resolver.resolve(it.path)?.path }
        .toSet()

/**
 * Index of the last segment that isn't blank text, when it is a file link
 * whose path is one of the tool's [paths].
 */
private fun List<TitleSegment>.endingLinkIndexTo(paths: Set<Path>): Int? {
    // Trailing blank Plain segments are skipped, so [Plain "Edit ", Link a.kt, Plain " "] gives
    // index 1 when a.kt was edited; if every segment is blank, indexOfLast yields -1 and getOrNull
    // returns null.
    val last = indexOfLast { !(it is TitleSegment.Plain && it.text.isBlank()) }
    val link = getOrNull(last) as? TitleSegment.Link ?: return null
    val target = link.target
    return last.takeIf {
        target.kind == PathTargetKind.FILE && target.path in paths
    }
}

/**
 * The branch order sets precedence: a completed call shows no badge (null), a failed call shows
 * FAILED whatever else holds, and a pending permission shows AWAITING_CONFIRMATION even while the
 * engine is cancelling or has failed.
 */
private fun toolCallDisplayStatus(
    status: ToolCallStatus,
    engineState: RuntimeState,
    hasPendingPermission: Boolean,
): ToolCallDisplayStatus? = when {
    status == ToolCallStatus.COMPLETED -> null
    status == ToolCallStatus.FAILED -> ToolCallDisplayStatus.FAILED
    hasPendingPermission -> ToolCallDisplayStatus.AWAITING_CONFIRMATION
    engineState == RuntimeState.Cancelling -> ToolCallDisplayStatus.CANCELLED
    engineState.isFailure -> ToolCallDisplayStatus.FAILED
    else -> ToolCallDisplayStatus.RUNNING
}

/**
 * A permission request is always shown as an in-progress call awaiting confirmation, with its
 * title parsed the same way as a tool call's.
 */
internal fun permissionToolUiState(request: PermissionRequest, resolver: ToolPathResolver): ToolCallUiState =
    ToolCallUiState(
        toolCallId = request.toolCallId.value,
        kind = request.kind,
        status = ToolCallStatus.IN_PROGRESS,
        displayStatus = ToolCallDisplayStatus.AWAITING_CONFIRMATION,
        titleSegments = parseToolTitle(request.title, resolver::resolve).toImmutableList(),
        description = if (request.kind == ToolKind.EXECUTE) toolDescription(request.rawInput) else null,
        rawInput = request.rawInput,
        content = request.content.toImmutableList(),
    )

/**
 * Builds the card for a task shown on its own; a task without a kind shows as OTHER, and the id
 * falls back to the task id.
 */
internal fun asyncTaskToolCall(task: ChatElement.AsyncTask, resolver: ToolPathResolver): ToolCallUiState =
    ToolCallUiState(
        toolCallId = task.ownCardToolCallId(),
        kind = task.kind ?: ToolKind.OTHER,
        status = task.status.toToolCallStatus(),
        displayStatus = task.status.toTaskDisplayStatus(),
        titleSegments = parseToolTitle(task.title, resolver::resolve).toImmutableList(),
        description = null,
        rawInput = null,
        content = task.content.toImmutableList(),
        stoppableTaskId = task.stoppableTaskId(),
    )

/**
 * Tasks without a transcript card of their own that aren't workflows, keyed
 * by the tool call that launched them — [launching] folds each onto that row.
 */
internal fun List<ChatElement>.tasksByLaunchingToolCall(): Map<String, ChatElement.AsyncTask> =
    filterIsInstance<ChatElement.AsyncTask>()
        .filterNot { task -> task.showInTranscript || task.isWorkflow() }
        .mapNotNull { task -> task.toolCallId?.let { it to task } }
        .toMap()

/**
 * The row's own tool call with its launched task folded in: the task's
 * status, its summary as content, and its Stop entry while it can be stopped.
 */
internal fun ToolCallUiState.launching(task: ChatElement.AsyncTask?): ToolCallUiState {
    // A null task leaves the row unchanged.
    val launch = task ?: return this
    // The tool call's own content is replaced outright, by the summary text or by an empty list
    // when there is no summary.
    return copy(
        displayStatus = launch.status.toTaskDisplayStatus(),
        content = launch.summary()?.let { persistentListOf<ToolContent>(ToolContent.Text(it)) }
            ?: persistentListOf(),
        stoppableTaskId = launch.stoppableTaskId(),
    )
}

/** The tool call id a task's card is keyed by: its own when shown in the transcript, else the launching call's. */
internal fun ChatElement.AsyncTask.cardToolCallId(): String? =
    if (showInTranscript) ownCardToolCallId() else toolCallId

/**
 * A task counts as stoppable only if canStop is set and its status isn't terminal; a null status
 * counts as not terminal.
 */
private fun ChatElement.AsyncTask.stoppableTaskId(): String? =
    taskId.takeIf { canStop && status?.isTerminal != true }

/**
 * This falls back to taskId when no tool call launched the task.
 */
private fun ChatElement.AsyncTask.ownCardToolCallId(): String = toolCallId ?: taskId

/** The launch's detail line: its text content unless blank or merely repeating the description. */
private fun ChatElement.AsyncTask.summary(): String? {
    val text = content.filterIsInstance<ToolContent.Text>()
        .joinToString("\n") { it.text }
        .takeIf(String::isNotBlank)
    // Blank text is already null here, and text equal to the description is dropped too, so the
    // row doesn't repeat it.
    return text.takeIf { it != description }
}

/**
 * A null state, meaning none reported yet, and PAUSED both show as RUNNING; DISCONNECTED shows as
 * FAILED.
 */
private fun SubagentRunState?.toTaskDisplayStatus(): ToolCallDisplayStatus? = when (this) {
    SubagentRunState.COMPLETED -> null
    SubagentRunState.FAILED, SubagentRunState.DISCONNECTED -> ToolCallDisplayStatus.FAILED
    SubagentRunState.CANCELLED -> ToolCallDisplayStatus.CANCELLED
    null, SubagentRunState.RUNNING, SubagentRunState.PAUSED -> ToolCallDisplayStatus.RUNNING
}

/**
 * DISCONNECTED and CANCELLED both become FAILED here, although the display status above keeps
 * CANCELLED apart.
 */
private fun SubagentRunState?.toToolCallStatus(): ToolCallStatus = when (this) {
    SubagentRunState.COMPLETED -> ToolCallStatus.COMPLETED
    SubagentRunState.FAILED, SubagentRunState.DISCONNECTED, SubagentRunState.CANCELLED -> ToolCallStatus.FAILED
    null, SubagentRunState.RUNNING, SubagentRunState.PAUSED -> ToolCallStatus.IN_PROGRESS
}
