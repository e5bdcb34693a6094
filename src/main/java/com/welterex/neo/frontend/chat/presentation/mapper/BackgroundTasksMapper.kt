/*
 * Turns a flat list of chat elements into the background-task board, one item per sub-agent run,
 * async task or workflow run, sorted so unfinished items come first and each group stays in launch
 * order. Workflow stage runs are pulled out first and grouped by their workflow's run id. A
 * recursive walk then collects sub-agents (with their nested sub-agents) and async tasks, and
 * workflow runs are added last with their stages shared out among declared phases by name and
 * per-phase totals. Stage items get a transcript without the report call, plus an answer row when
 * the stage's output differs from the last message shown.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.presentation.state.BackgroundItemUiState
import com.welterex.neo.frontend.chat.presentation.state.BackgroundTaskType
import com.welterex.neo.frontend.chat.presentation.state.BackgroundTasksUiState
import com.welterex.neo.frontend.chat.presentation.state.ChatCardTarget
import com.welterex.neo.frontend.chat.presentation.state.ChatRowUiState
import com.welterex.neo.frontend.chat.presentation.state.ElapsedUiState
import com.welterex.neo.frontend.chat.presentation.state.ExchangeOutputUiState
import com.welterex.neo.frontend.chat.presentation.state.SubagentRunUiState
import com.welterex.neo.frontend.chat.presentation.state.WorkflowPhaseProgress
import com.welterex.neo.frontend.chat.presentation.state.WorkflowPhaseStatus
import com.welterex.neo.frontend.chat.presentation.state.WorkflowPhaseUiState
import com.welterex.neo.plugin.engine.api.model.PromptSegment
import com.welterex.neo.plugin.engine.api.model.SubagentRunState
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.api.model.WorkflowPhase
import com.welterex.neo.plugin.engine.api.model.WorkflowRunSnapshot
import com.welterex.neo.plugin.engine.api.model.WorkflowStage
import com.welterex.neo.plugin.engine.core.ChatElement
import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

/** Per-item id suffix for the task-launching prompt row. */
private const val TASK_ROW_SUFFIX: String = "/task"

/** Per-item id suffix for the chat-appended final-answer row. */
private const val OUTPUT_ROW_SUFFIX: String = "/output"

/**
 * Maps the chat elements to the background-task board: running items first, then in launch
 * order. Workflow stages are not items of their own; they are sorted into their workflow's phases.
 */
fun backgroundTasksUiState(
    elements: List<ChatElement>,
    context: ChatRowContext,
    cards: Map<String, ChatCardTarget> = emptyMap(),
): BackgroundTasksUiState {
    // Only top-level elements are searched for stages; they are computed up front so each workflow
    // run below can be given its own.
    val stagesByRun: Map<String, List<Pair<String, BackgroundItemUiState.Subagent>>> =
        workflowStages(elements, context)
    val launched: MutableList<Launched> = ArrayList()
    // The walk ignores workflow runs and stage runs, which is why workflow runs are appended
    // separately right after.
    collect(launched, elements, parentTitle = null, context = context, cards = cards)
    elements.filterIsInstance<ChatElement.WorkflowRun>().forEach { run ->
        val stages: List<Pair<String, BackgroundItemUiState.Subagent>> =
            stagesByRun[run.snapshot.runId].orEmpty()
        launched += Launched(workflowItem(run, stages, context), run.sequenceRange.first)
    }
    // false sorts before true, so unfinished items lead; sortedWith is stable, so equal keys keep
    // collection order. Example: a running task launched at 9 precedes a completed one launched at
    // 3.
    return BackgroundTasksUiState(
        launched
            .sortedWith(compareBy<Launched>({ it.item.status.isTerminal }, { it.launchSequence }))
            .map { it.item }
            .toImmutableList(),
    )
}

/**
 * `taskId` → the bubble card a background row opens by scrolling to its launching call.
 *
 * Correlation by the launching **call id** of the task (`cardToolCallId`). A card that has no row
 * simply has no entry, so the row still shows but offers no jump rather than scrolling to nothing.
 */
fun chatCardsByTask(
    elements: List<ChatElement>,
    rows: List<ChatRowUiState>,
): Map<String, ChatCardTarget> {
    // toMap keeps the last row when one tool call id appears in several rows.
    val rowKeyByToolCall: Map<String, String> =
        rows.filterIsInstance<ChatRowUiState.ToolGroup>()
            .flatMap { row -> row.tools.map { info -> info.toolCallId to row.key } }
            .toMap()
    return elements.filterIsInstance<ChatElement.AsyncTask>().mapNotNull { task ->
        val callId: String = task.cardToolCallId() ?: return@mapNotNull null
        val rowKey: String = rowKeyByToolCall[callId] ?: return@mapNotNull null
        // A repeated taskId keeps the target of its last task.
        task.taskId to ChatCardTarget(rowKey = rowKey, toolCallId = callId)
    }.toMap()
}

/**
 * Appends the items for [elements] into [target] in order. A sub-agent's nested log is walked too,
 * its items taking that sub-agent's title as [parentTitle]; workflow stages are skipped.
 */
private fun collect(
    target: MutableList<Launched>,
    elements: List<ChatElement>,
    parentTitle: String?,
    context: ChatRowContext,
    cards: Map<String, ChatCardTarget>,
) {
    elements.forEach { element ->
        when (element) {
            is ChatElement.SubagentRun ->
                if (element.workflowStage == null) {
                    val item: BackgroundItemUiState.Subagent = subagentItem(element, parentTitle, context)
                    target += Launched(item, element.sequenceRange.first)
                    // Nested items land right after their parent in the list, but the final sort
                    // by launch sequence decides where they appear.
                    collect(target, element.nested, item.title, context, cards)
                }

            is ChatElement.AsyncTask -> {
                val item: BackgroundItemUiState =
                    if (element.isWorkflow()) {
                        taskWorkflowItem(element)
                    } else {
                        // A task with no matching card still becomes an item, with a null card.
                        taskItem(element, cards[element.taskId])
                    }
                target += Launched(item, element.sequenceRange.first)
            }

            else -> Unit
        }
    }
}

/**
 * Builds the board item from the run's UI state; the title is the title segments' texts joined
 * with no separator.
 */
private fun subagentItem(
    element: ChatElement.SubagentRun,
    parentTitle: String?,
    context: ChatRowContext,
): BackgroundItemUiState.Subagent {
    val run: SubagentRunUiState = subagentRunUiState(element, context)
    return BackgroundItemUiState.Subagent(
        id = run.runId,
        title = run.titleSegments.joinToString(separator = "") { it.text },
        status = run.status,
        elapsed = elapsed(run.startedAtMillis, run.finishedAtMillis, run.status),
        parentTitle = parentTitle,
        hasPendingPermission = run.hasPendingPermission,
        transcript = subagentTranscript(element, run, context),
        isCancellable = run.isCancellable,
    )
}

/**
 * Top-level stage sub-runs grouped by the run id of the workflow they belong to, each paired with
 * the name of the phase it was launched under.
 */
private fun workflowStages(
    stages: List<ChatElement>,
    context: ChatRowContext,
): Map<String, List<Pair<String, BackgroundItemUiState.Subagent>>> =
    stages
        .filterIsInstance<ChatElement.SubagentRun>()
        .mapNotNull { run ->
            val stage: WorkflowStage = run.workflowStage ?: return@mapNotNull null
            // Keyed by the owning workflow's run id, with the phase name kept beside each item so
            // groupBy yields (phase, item) pairs in element order.
            stage.runId to (stage.phase.orEmpty() to stageItem(run, context))
        }
        .groupBy({ it.first }, { it.second })

/**
 * A workflow stage as a board item: its transcript without the report call, followed by the
 * stage's output as an answer row **only when it differs** from the last answer already shown.
 */
private fun stageItem(
    element: ChatElement.SubagentRun,
    context: ChatRowContext,
): BackgroundItemUiState.Subagent {
    // When a stage reported more than once, the latest report call is the one whose input becomes
    // the output.
    val report: ChatElement.ToolCall? =
        element.nested.filterIsInstance<ChatElement.ToolCall>().lastOrNull { isReport(it) }
    // work is a copy whose nested log has every report call removed, so status, transcript and
    // item are all derived without them.
    val work: ChatElement.SubagentRun =
        element.copy(nested = element.nested.removeAll { it is ChatElement.ToolCall && isReport(it) })
    val run: SubagentRunUiState = subagentRunUiState(work, context)
    val transcript: ImmutableList<ChatRowUiState> = subagentTranscript(work, run, context)
    // The last assistant message already in the transcript; the appended answer is dropped when
    // its text equals this, so the same answer never shows twice.
    val lastAnswer: String? =
        transcript.filterIsInstance<ChatRowUiState.AssistantMessage>().lastOrNull()?.text
    // The unstripped element is passed so its content and prompt feed the prose, while the report
    // comes from the search above.
    val output: ExchangeOutputUiState? = stageOutput(element, run, report)
    val answer: ChatRowUiState.AssistantMessage? =
        output?.let {
            // The stage's timestamp serves as the answer row's time, and the row id is the run id
            // plus the output suffix.
            stageAnswerRow(
                run.runId,
                it,
                work.timestampMillis,
                context,
            )?.takeUnless { row -> row.text == lastAnswer }
        }
    // subagentItem rebuilds the item from work with no parent title, then its transcript is
    // swapped for the one carrying the answer row.
    return subagentItem(work, null, context).copy(transcript = (transcript + listOfNotNull(answer)).toImmutableList())
}

/** Whether [toolCall] is the workflow **stage** completion signal — orchestration, not transcript. */
private fun isReport(toolCall: ChatElement.ToolCall): Boolean = toolCall.title == "report_result"

/**
 * What the stage delivered: a failure carrying its prose when it failed, otherwise the structured
 * result when the stage reported one, its prose when it did not. Null while the stage is still running.
 */
private fun stageOutput(
    element: ChatElement.SubagentRun,
    run: SubagentRunUiState,
    report: ChatElement.ToolCall?,
): ExchangeOutputUiState? {
    // A running stage yields no output, so stageItem appends no answer row for it.
    if (!run.status.isTerminal) {
        return null
    }
    // Text content is joined by newlines and dropped when blank or identical to the prompt, so an
    // echoed prompt is not shown as the result.
    val prose: String? =
        element.content
            .filterIsInstance<ToolContent.Text>()
            .joinToString(separator = "\n") { it.text }
            .takeIf { it.isNotBlank() && it != element.prompt }
    return when {
        // Failure wins even when a report exists; otherwise the report's raw input is tried first,
        // then prose, and when both are missing the result is null.
        run.status.isFailure -> ExchangeOutputUiState.Failed(reason = prose)
        else -> report?.rawInput?.let(::reportedOutput)
            ?: prose?.let(ExchangeOutputUiState::Markdown)
    }
}

/**
 * The answer row for a stage's [output]: its markdown text or failure reason. Null while the
 * output is pending or when there is nothing to show.
 */
private fun stageAnswerRow(
    itemId: String,
    output: ExchangeOutputUiState,
    finishedAtMillis: Long,
    context: ChatRowContext,
): ChatRowUiState.AssistantMessage? {
    // Pending, blank markdown and a failure without a reason all give no row; a failure reason is
    // shown as ordinary text with isError false.
    val text: String =
        when (output) {
            ExchangeOutputUiState.Pending -> return null
            is ExchangeOutputUiState.Markdown -> output.text.takeIf { it.isNotBlank() } ?: return null
            is ExchangeOutputUiState.Failed -> output.reason ?: return null
        }
    return ChatRowUiState.AssistantMessage.ofText(
        key = itemId + OUTPUT_ROW_SUFFIX,
        text = text,
        timestamp = messageTimestamp(finishedAtMillis, context.zoneId),
        isStreaming = false,
    )
}

/**
 * Builds a workflow item from its snapshot: declared phases in snapshot order, then one unnamed
 * phase for stages whose phase name matches none.
 */
private fun workflowItem(
    run: ChatElement.WorkflowRun,
    stages: List<Pair<String, BackgroundItemUiState.Subagent>>,
    context: ChatRowContext,
): BackgroundItemUiState.Workflow {
    val snapshot: WorkflowRunSnapshot = run.snapshot
    // Stages keep their launch order inside each name group, which splitStages relies on when
    // handing them out.
    val stagesByName: Map<String, List<BackgroundItemUiState.Subagent>> = stages.groupBy({ it.first }, { it.second })
    val stagesPerPhase: List<List<BackgroundItemUiState.Subagent>> =
        splitStages(snapshot.phases, stagesByName)
    // stagesPerPhase is index-aligned with snapshot.phases, so index picks the same phase's share.
    val declared: List<WorkflowPhaseUiState> =
        snapshot.phases.mapIndexed { index, phase ->
            stagedPhase(phase.name, WorkflowPhaseProgress(phase.done, phase.total), stagesPerPhase[index], snapshot.state)
        }
    // Stages under a name no declared phase carries are gathered into one unnamed phase.
    val undeclared: List<BackgroundItemUiState.Subagent> =
        stagesByName
            .filterKeys { name -> snapshot.phases.none { it.name == name } }
            .values
            .flatten()
    // Undeclared stages count terminal ones as done: three stages with two terminal give progress
    // 2 of 3.
    val stray: List<WorkflowPhaseUiState> =
        if (undeclared.isEmpty()) {
            emptyList()
        } else {
            val terminal: Int = undeclared.count { it.status.isTerminal }
            listOf(stagedPhase(null, WorkflowPhaseProgress(terminal, undeclared.size), undeclared, snapshot.state))
        }
    // The finish time for elapsed is the run's timestamp; the prompt row falls back to that
    // timestamp when no start time is set, and the output stays Pending until the snapshot has an
    // outcome.
    return BackgroundItemUiState.Workflow(
        id = run.id,
        title = snapshot.name,
        status = snapshot.state,
        elapsed = elapsed(run.startedAtMillis, run.timestampMillis, snapshot.state),
        input =
            snapshot.args
                .takeIf { it.isNotBlank() }
                ?.let { taskPromptRow(run.id, it, run.startedAtMillis ?: run.timestampMillis, context) },
        phases = (declared + stray).toImmutableList(),
        output =
            snapshot.outcome?.let { workflowOutput(it) }
                ?: ExchangeOutputUiState.Pending,
        stop = run.stopAction(),
    )
}

/**
 * Splits the stages among [phases] by name, in order: each phase takes up to its `total` of the
 * stages still left under its name, and the last phase carrying a name takes all that remain.
 */
private fun splitStages(
    phases: List<WorkflowPhase>,
    stagesByName: Map<String, List<BackgroundItemUiState.Subagent>>,
): List<List<BackgroundItemUiState.Subagent>> {
    // Mutable copies let stages be consumed across phases without touching the caller's map.
    val remaining: Map<String, MutableList<BackgroundItemUiState.Subagent>> =
        stagesByName.mapValues { it.value.toMutableList() }
    return phases.mapIndexed { index, phase ->
        val pool: MutableList<BackgroundItemUiState.Subagent> =
            remaining[phase.name] ?: return@mapIndexed emptyList()
        // Last means no later phase has the same name.
        val isLast: Boolean = phases.drop(index + 1).none { it.name == phase.name }
        val take: Int = if (isLast) pool.size else phase.total
        // removeAt(0) keeps launch order. Example: two phases named review with total 2 each and
        // five review stages give the first two stages and the second the remaining three.
        List(take.coerceAtMost(pool.size)) { pool.removeAt(0) }
    }
}

/**
 * Derives a phase's status from its stages first and only then from its progress counts and the
 * owning workflow's state.
 */
private fun stagedPhase(
    name: String?,
    progress: WorkflowPhaseProgress,
    stages: List<BackgroundItemUiState.Subagent>,
    run: SubagentRunState,
): WorkflowPhaseUiState {
    // Order matters: any failed stage makes the phase FAILED even while others run, and a running
    // stage outranks a cancelled one.
    val status: WorkflowPhaseStatus =
        when {
            stages.any { it.status.isFailure } -> WorkflowPhaseStatus.FAILED
            stages.any { !it.status.isTerminal } -> WorkflowPhaseStatus.RUNNING
            stages.any { it.status == SubagentRunState.CANCELLED } -> WorkflowPhaseStatus.STOPPED
            // With no stage active, a phase short of its total is still RUNNING while the workflow
            // runs, since more stages may start.
            progress.done < progress.total && !run.isTerminal -> WorkflowPhaseStatus.RUNNING
            // Otherwise a short phase under a terminal workflow falls to STOPPED: done 1 of 3 with
            // the workflow terminal gives STOPPED.
            progress.done >= progress.total -> WorkflowPhaseStatus.FINISHED
            else -> WorkflowPhaseStatus.STOPPED
        }
    return WorkflowPhaseUiState(name, status, progress, stages.toImmutableList())
}

/**
 * No start time means no elapsed value; a terminal status without a finish time also yields null
 * rather than a running timer.
 */
private fun elapsed(
    startedAtMillis: Long?,
    finishedAtMillis: Long?,
    status: SubagentRunState,
): ElapsedUiState? =
    startedAtMillis?.let { started ->
        if (status.isTerminal) {
            finishedAtMillis?.let { ElapsedUiState.Finished(startedAtMillis = started, finishedAtMillis = it) }
        } else {
            ElapsedUiState.Running(startedAtMillis = started)
        }
    }

/**
 * A sub-agent's transcript is its work: the launched prompt (when not blank), then its nested log.
 */
private fun subagentTranscript(
    element: ChatElement.SubagentRun,
    run: SubagentRunUiState,
    context: ChatRowContext,
): ImmutableList<ChatRowUiState> {
    // With a blank prompt the transcript is exactly the nested log, with no prompt row.
    if (element.prompt.isBlank()) return run.nestedLog
    // The element timestamp stands in when no start time was recorded.
    val launchedAtMillis: Long = element.startedAtMillis ?: element.timestampMillis
    val prompt: ChatRowUiState.UserMessage = taskPromptRow(
        itemId = run.runId,
        prompt = element.prompt,
        launchedAtMillis = launchedAtMillis,
        context = context,
    )
    return (listOf(prompt) + run.nestedLog).toImmutableList()
}

/** The prompt a background item was launched with, shown as a user message row. */
private fun taskPromptRow(
    itemId: String,
    prompt: String,
    launchedAtMillis: Long,
    context: ChatRowContext,
): ChatRowUiState.UserMessage =
    ChatRowUiState.UserMessage(
        key = itemId + TASK_ROW_SUFFIX,
        timestamp = messageTimestamp(launchedAtMillis, context.zoneId),
        segments = persistentListOf(PromptSegment.Text(prompt)),
    )

/**
 * Builds a workflow item for an async task with no snapshot: each progress summary becomes a phase
 * with no counts or stages, and there is no prompt row.
 */
private fun taskWorkflowItem(task: ChatElement.AsyncTask): BackgroundItemUiState.Workflow {
    // A task with no status yet is treated as running.
    val status: SubagentRunState = task.status ?: SubagentRunState.RUNNING
    return BackgroundItemUiState.Workflow(
        id = task.taskId,
        title = task.title,
        status = status,
        elapsed = elapsed(task.startedAtMillis, task.timestampMillis, status),
        input = null,
        phases =
            task.progress
                .mapIndexed { index, summary ->
                    WorkflowPhaseUiState(
                        name = summary,
                        status = summaryStatus(index == task.progress.lastIndex, status),
                        progress = null,
                        stages = persistentListOf(),
                    )
                }.toImmutableList(),
        output = taskSummaryOutput(task.finalSummary, status),
        stop = task.workflowStopAction(),
    )
}

/**
 * Only the latest summary reflects the task's state; earlier ones are always FINISHED. Example:
 * summaries a, b, c on a FAILED task give FINISHED, FINISHED, FAILED, while a task in any other
 * terminal state that is neither COMPLETED nor FAILED gives STOPPED for the latest.
 */
private fun summaryStatus(
    isLatest: Boolean,
    task: SubagentRunState,
): WorkflowPhaseStatus =
    when {
        !isLatest -> WorkflowPhaseStatus.FINISHED
        !task.isTerminal -> WorkflowPhaseStatus.RUNNING
        task == SubagentRunState.COMPLETED -> WorkflowPhaseStatus.FINISHED
        task == SubagentRunState.FAILED -> WorkflowPhaseStatus.FAILED
        else -> WorkflowPhaseStatus.STOPPED
    }

private fun taskItem(
    task: ChatElement.AsyncTask,
    card: ChatCardTarget?,
): BackgroundItemUiState.Task {
    // A missing status is read as running, which also keeps the task stoppable when canStop
    // allows.
    val status: SubagentRunState = task.status ?: SubagentRunState.RUNNING
    // The stop control is offered only while the task allows stopping and has not reached a
    // terminal status.
    return BackgroundItemUiState.Task(
        id = task.taskId,
        title = task.title,
        status = status,
        elapsed = elapsed(task.startedAtMillis, task.timestampMillis, status),
        taskType = BackgroundTaskType.parse(task.taskType),
        card = card,
        isStoppable = task.canStop && !status.isTerminal,
    )
}

/** An item plus the transcript position it launched at — sort input only, never shown. */
private data class Launched(
    val item: BackgroundItemUiState,
    val launchSequence: Long,
)
