/*
 * Turns the engine's chat elements and runtime state into the chat screen's UI state.
 * chatContentUiState works out the turn's activity and, when a draft edit is open, cuts the
 * transcript at the message being edited. It then builds the rows through chatRows and matches
 * pending permissions to the tool rows they concern. chatRows walks the elements in order and
 * buffers consecutive tool calls until a message or run row closes the group. It then gives
 * footers to the last row of each settled turn, and to the final row while the turn is active.
 * Inside a group, consecutive exploration tools fold into summary sections, and all timestamps use
 * one fixed English pattern in the caller's zone.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.frontend.chat.application.port.ToolPathResolver
import com.welterex.neo.frontend.chat.application.retry.TurnErrorStatus
import com.welterex.neo.frontend.chat.domain.model.ElicitationAnswers
import com.welterex.neo.frontend.chat.domain.model.PendingElicitation
import com.welterex.neo.frontend.chat.domain.model.PendingPermission
import com.welterex.neo.frontend.chat.domain.model.TitleSegment
import com.welterex.neo.frontend.chat.presentation.draft.state.DraftEdit
import com.welterex.neo.frontend.chat.presentation.runtime.editAvailable
import com.welterex.neo.frontend.chat.presentation.runtime.target
import com.welterex.neo.frontend.chat.presentation.state.AgentActivity
import com.welterex.neo.frontend.chat.presentation.state.ChatContentUiState
import com.welterex.neo.frontend.chat.presentation.state.ChatRowUiState
import com.welterex.neo.frontend.chat.presentation.state.EditingMessageUiState
import com.welterex.neo.frontend.chat.presentation.state.ExplorationCount
import com.welterex.neo.frontend.chat.presentation.state.ExplorationKind
import com.welterex.neo.frontend.chat.presentation.state.ExplorationSectionTitle
import com.welterex.neo.frontend.chat.presentation.state.RowFooterUiState
import com.welterex.neo.frontend.chat.presentation.state.ToolCallDisplayStatus
import com.welterex.neo.frontend.chat.presentation.state.ToolCallUiState
import com.welterex.neo.frontend.chat.presentation.state.ToolRunItemUiState
import com.welterex.neo.frontend.chat.presentation.state.TurnStatusUiState
import com.welterex.neo.plugin.engine.api.model.ToolCallStatus
import com.welterex.neo.plugin.engine.api.model.ToolContent
import com.welterex.neo.plugin.engine.api.model.ToolKind
import com.welterex.neo.plugin.engine.core.ChatElement
import com.welterex.neo.plugin.engine.core.RuntimeState
import com.welterex.neo.plugin.engine.core.truncatedFrom
import com.welterex.neo.plugin.engine.core.selector.Replies
import com.welterex.neo.plugin.engine.core.selector.TurnActivity
import com.welterex.neo.plugin.engine.core.selector.replies
import com.welterex.neo.plugin.engine.core.selector.turnActivity
import com.welterex.neo.plugin.engine.core.turnusage.TurnUsage
import com.welterex.neo.plugin.engine.core.turnusage.TurnUsageState

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.toImmutableList

/**
 * Assembles the whole screen state from one snapshot of inputs. Every field is derived again on
 * each call, and nothing is kept between calls.
 */
fun chatContentUiState(
    elements: List<ChatElement>,
    engineState: RuntimeState,
    pendingPermissions: Map<String, PendingPermission>,
    toolPathResolver: ToolPathResolver,
    errorStatus: TurnErrorStatus?,
    turnUsage: TurnUsageState,
    edit: DraftEdit? = null,
    zoneId: ZoneId = ZoneId.systemDefault(),
    pendingElicitations: Map<String, PendingElicitation> = emptyMap(),
    elicitationAnswers: ElicitationAnswers = ElicitationAnswers(),
): ChatContentUiState {
    val turnActivity = turnActivity(elements, engineState)
    // Any pending permission or elicitation counts as waiting on the user. This hides the
    // awaiting-response and running-tool activities, so the status does not show Working while the
    // user is expected to answer.
    val workingActivity =
        workingActivity(
            turnActivity = turnActivity,
            awaitingUser = pendingPermissions.isNotEmpty() || pendingElicitations.isNotEmpty(),
        )
    val target = edit?.target(elements)
    // With an edit target, only the result of truncatedFrom at the start of the target's sequence
    // range is rendered. Without one, every element is rendered.
    val visibleRows = target?.let { elements.truncatedFrom(it.sequenceRange.first) } ?: elements
    val rows =
        chatRows(
            elements = visibleRows,
            context = ChatRowContext(toolPathResolver, zoneId, pendingPermissions.keys, engineState, turnUsage),
        )
    // The lookup from tool-call id to tool row is built only when some permission is pending.
    // Otherwise the nested walk through the rows is skipped and an empty map is passed on.
    val toolsInRows =
        if (pendingPermissions.isEmpty()) {
            emptyMap()
        } else {
            rows.collectTools().associateBy { it.toolCallId }
        }
    return ChatContentUiState(
        rows = rows,
        pendingPermissions = permissionUiStates(pendingPermissions, toolsInRows, toolPathResolver),
        pendingElicitations = pendingElicitations.values.map { it.toUiState(elicitationAnswers) }.toImmutableList(),
        elicitationPosition = pendingElicitations.elicitationPosition(elicitationAnswers),
        elicitationsSubmittable = pendingElicitations.elicitationsSubmittable(elicitationAnswers),
        turnStatus = turnStatus(engineState = engineState, errorStatus = errorStatus.takeIf { edit == null }, workingActivity = workingActivity),
        editAvailable = editAvailable(engineState, edit),
        editing = target?.let { EditingMessageUiState(it.id, it.text, edit?.submitting == true) },
    )
}

/**
 * Gathers tool rows depth-first, recursing into each subagent's nested log. The exhaustive when
 * forces a decision for every new row type.
 */
private fun List<ChatRowUiState>.collectTools(): List<ToolCallUiState> =
    flatMap { row ->
        when (row) {
            is ChatRowUiState.ToolGroup -> row.tools
            is ChatRowUiState.SubagentRun -> row.run.nestedLog.collectTools()
            is ChatRowUiState.AssistantMessage,
            is ChatRowUiState.UserMessage,
            is ChatRowUiState.WorkflowRun,
            is ChatRowUiState.ToolImages,
            -> emptyList()
        }
    }

private fun turnStatus(
    engineState: RuntimeState,
    errorStatus: TurnErrorStatus?,
    workingActivity: AgentActivity?,
): TurnStatusUiState? =
    when {
        // The order sets precedence. For example, a SessionFailed state together with a non-null
        // errorStatus yields SessionFailed, and an error hides any working activity.
        engineState is RuntimeState.SessionFailed -> TurnStatusUiState.SessionFailed(engineState.reason)
        errorStatus != null -> TurnStatusUiState.Error(errorStatus)
        workingActivity != null -> TurnStatusUiState.Working(workingActivity)
        else -> null
    }

private fun workingActivity(
    turnActivity: TurnActivity,
    awaitingUser: Boolean,
): AgentActivity? =
    when (turnActivity) {
        // Idle and Streaming show no status. For example, RunningTool with a pending permission
        // gives null, while Cancelling shows even when the user is being asked something.
        TurnActivity.Idle, TurnActivity.Streaming -> null
        TurnActivity.AwaitingResponse -> AgentActivity.AWAITING_RESPONSE.takeUnless { awaitingUser }
        TurnActivity.RunningTool -> AgentActivity.RUNNING_TOOL.takeUnless { awaitingUser }
        TurnActivity.Cancelling -> AgentActivity.CANCELLING
    }

/**
 * Build the chat transcript: messages plus ordered tool-call groups.
 */
fun chatRows(
    elements: List<ChatElement>,
    context: ChatRowContext,
): ImmutableList<ChatRowUiState> {
    // Replies are known only when an engine state is given. Without them no message is marked
    // typing, no reply counts as settled, and so no actions footer is ever added.
    val replies = context.engineState?.let { replies(elements, it) }
    val asyncTasksByToolCall = elements.tasksByLaunchingToolCall()
    return buildList {
        // Tool calls collect here and become one group when the next non-tool row arrives or the
        // loop ends, so group boundaries follow element order.
        val pendingTools = mutableListOf<ToolCallUiState>()
        // Timestamp of the turn's settled reply, the one that carries the footer actions.
        var settledAt: String? = null
        // The usage of the turn whose reply is being read — the last `UserMessage` seen.
        var settledUsage: TurnUsage? = null

        for (element in elements) {
            when (element) {
                is ChatElement.UserMessage -> {
                    // The previous turn's tools are flushed and its actions applied before this
                    // user row is added, so the footer lands on the previous turn's last row.
                    flushTools(pendingTools)
                    applyTurnActions(settledAt, settledUsage)
                    settledAt = null
                    // A new turn begins: its usage lands once its reply settles.
                    settledUsage = context.turnUsage.byUserTurn[element.sequenceRange.first]
                    add(
                        ChatRowUiState.UserMessage(
                            key = element.id,
                            timestamp = element.timestamp(context.zoneId),
                            segments = element.segments.toImmutableList(),
                        ),
                    )
                }

                is ChatElement.AssistantMessage -> {
                    flushTools(pendingTools)
                    val timestamp = element.timestamp(context.zoneId)
                    add(assistantRow(element, timestamp, replies))
                    // If several replies in one turn are settled, the last one seen supplies the
                    // timestamp.
                    if (replies?.settled?.contains(element.id) == true) settledAt = timestamp
                }

                is ChatElement.Thinking -> {
                    // Flushing before and after the add gives each thinking block a group of its
                    // own, so it never merges with neighbouring tool calls.
                    flushTools(pendingTools)
                    pendingTools += thinkingToolCall(element)
                    flushTools(pendingTools)
                }

                is ChatElement.ToolCall -> {
                    // With no engine state, the status is computed as if the runtime were Ready.
                    // The async task this call launched, if any, is looked up by tool-call id and
                    // attached to the row.
                    val tool =
                        toolCallUiState(
                            element,
                            context.toolPathResolver,
                            context.engineState ?: RuntimeState.Ready,
                            element.toolCallId in context.pendingPermissionIds,
                        ).launching(asyncTasksByToolCall[element.toolCallId])
                    pendingTools += tool
                }

                is ChatElement.AsyncTask -> {
                    // A workflow task closes the current group and gets its own row. A
                    // non-workflow task joins the group only when showInTranscript is set, and a
                    // hidden one leaves the group unbroken.
                    if (element.isWorkflow()) {
                        flushTools(pendingTools)
                        add(ChatRowUiState.WorkflowRun(key = element.id, run = workflowRunUiState(element)))
                    } else if (element.showInTranscript) {
                        pendingTools += asyncTaskToolCall(element, context.toolPathResolver)
                    }
                }

                is ChatElement.SubagentRun -> {
                    // Only a subagent run outside a workflow stage gets its own row.
                    if (element.workflowStage == null) {
                        flushTools(pendingTools)
                        add(
                            ChatRowUiState.SubagentRun(
                                key = element.id,
                                run = subagentRunUiState(element, context),
                            ),
                        )
                    }
                }

                is ChatElement.WorkflowRun -> {
                    flushTools(pendingTools)
                    add(ChatRowUiState.WorkflowRun(key = element.id, run = workflowRunUiState(element)))
                }
            }
        }
        // The final flush and actions cover the last turn, which no later user message closes.
        flushTools(pendingTools)
        applyTurnActions(settledAt, settledUsage)
        // Here only pending permissions count as waiting on the user, since this function is not
        // given any elicitations.
        if (context.engineState != null) {
            val turnActivity = turnActivity(elements, context.engineState)
            applyActivityFooter(
                activityFooter(
                    turnActivity = turnActivity,
                    workingActivity = workingActivity(turnActivity, context.pendingPermissionIds.isNotEmpty()),
                ),
            )
        }
    }.toImmutableList()
}

/** Fold a thinking block into the tool-call row it renders as. */
private fun thinkingToolCall(element: ChatElement.Thinking): ToolCallUiState =
    ToolCallUiState(
        element.id,
        ToolKind.THINK,
        if (element.closed) ToolCallStatus.COMPLETED else ToolCallStatus.IN_PROGRESS,
        null,
        persistentListOf(TitleSegment.Plain("Think")),
        null,
        null,
        persistentListOf(ToolContent.Text(element.text.trim())),
    )

/** Emit the pending tools as one group, followed by a row of any images they produced. */
private fun MutableList<ChatRowUiState>.flushTools(pending: MutableList<ToolCallUiState>) {
    // An empty buffer adds nothing. Otherwise the group and its image row take their ids from the
    // first buffered tool, for example "toolimages-" followed by that tool's id.
    if (pending.isEmpty()) return
    add(toolGroupRow(pending))
    val sources = pending.flatMap { it.content }.filterIsInstance<ToolContent.Image>().map { it.source }
    if (sources.isNotEmpty()) {
        add(ChatRowUiState.ToolImages(key = "toolimages-${pending.first().toolCallId}", images = sources.toImmutableList()))
    }
    // The buffer is cleared so that chatRows can go on filling the same list.
    pending.clear()
}

/** Attach the settled turn's actions to the latest row, unless it already has a footer. */
private fun MutableList<ChatRowUiState>.applyTurnActions(
    settledTimestamp: String?,
    usage: TurnUsage?,
) {
    // Nothing happens without a settled reply or without rows. A row that already has a footer
    // keeps it.
    val timestamp = settledTimestamp ?: return
    val last = lastOrNull() ?: return
    if (last.footer == RowFooterUiState.None) {
        this[lastIndex] =
            last.withFooter(
                RowFooterUiState.Actions(timestamp, usage?.let(::turnUsageUiState)),
            )
    }
}

private fun assistantRow(
    element: ChatElement.AssistantMessage,
    timestamp: String,
    replies: Replies?,
): ChatRowUiState.AssistantMessage =
    ChatRowUiState.AssistantMessage(
        key = element.id,
        segments = element.segments.toImmutableList(),
        timestamp = timestamp,
        isStreaming = element.id == replies?.typing,
    )

/**
 * The group id comes from the first tool. This is never reached with an empty list, because
 * flushTools returns early in that case.
 */
private fun toolGroupRow(tools: List<ToolCallUiState>): ChatRowUiState.ToolGroup =
    ChatRowUiState.ToolGroup(
        key = "toolgroup-${tools.first().toolCallId}",
        items = toolRunItems(tools).toImmutableList(),
    )

/** Accumulate consecutive exploration tools into one summary section; any other tool ends the section. */
private fun toolRunItems(tools: List<ToolCallUiState>): List<ToolRunItemUiState> =
    buildList {
        // Holds the current run of exploration calls until a non-exploration tool or the end of
        // the list closes it.
        val exploration = mutableListOf<ExplorationCall>()

        fun flushExploration() {
            // A lone exploration call is shown as a plain tool, and two or more become a section.
            // For example, explore, explore, other, explore yields Section(2), Tool, Tool.
            when (exploration.size) {
                0 -> Unit
                1 -> add(ToolRunItemUiState.Tool(exploration.single().tool))
                else -> add(explorationSection(exploration.toList()))
            }
            exploration.clear()
        }

        for (toolCall in tools) {
            val kind = toolCall.kind.explorationKind()
            if (kind != null) {
                exploration += ExplorationCall(kind, toolCall)
            } else {
                flushExploration()
                add(ToolRunItemUiState.Tool(toolCall))
            }
        }
        flushExploration()
    }

/**
 * The section is SEARCH only when every call is a search, and any mix is labelled READ.
 */
private fun explorationSection(calls: List<ExplorationCall>): ToolRunItemUiState.ExplorationSection =
    ToolRunItemUiState.ExplorationSection(
        key = "section-${calls.first().tool.toolCallId}",
        tools = calls.map(ExplorationCall::tool).toImmutableList(),
        title = explorationTitle(calls),
        iconKind = if (calls.all { it.kind == ExplorationKind.SEARCH }) ExplorationKind.SEARCH else ExplorationKind.READ,
    )

private fun explorationTitle(calls: List<ExplorationCall>): ExplorationSectionTitle {
    // The first running or awaiting-confirmation call drives the title, so the section reads as
    // running while any member is still live.
    val live = calls.firstOrNull {
        it.tool.displayStatus == ToolCallDisplayStatus.RUNNING ||
            it.tool.displayStatus == ToolCallDisplayStatus.AWAITING_CONFIRMATION
    }
    return if (live != null) {
        // The detail is the last path segment of the first location, split on either slash. For
        // example, "src/app/Main.kt" gives "Main.kt", and a path ending in a separator gives blank
        // and so null.
        ExplorationSectionTitle.Running(
            kind = live.kind,
            fileName = live.tool.locations.firstOrNull()?.path
                ?.substringAfterLast('/')
                ?.substringAfterLast('\\')
                ?.takeIf(String::isNotBlank),
        )
    } else {
        // groupingBy keeps first-seen order. For example, READ, SEARCH, READ gives counts READ=2
        // then SEARCH=1.
        ExplorationSectionTitle.Settled(
            counts = calls.groupingBy { it.kind }
                .eachCount()
                .map { (kind, count) -> ExplorationCount(kind, count) }
                .toImmutableList(),
        )
    }
}

/**
 * A null result means the tool kind is not an exploration kind. The first entry whose toolKind
 * matches wins.
 */
private fun ToolKind.explorationKind(): ExplorationKind? =
    ExplorationKind.entries.firstOrNull { it.toolKind == this }

/**
 * Space is reserved only while the turn is active and no working activity is shown. This covers
 * streaming, and waiting on a response or tool while the user is being asked something.
 */
private fun activityFooter(
    turnActivity: TurnActivity,
    workingActivity: AgentActivity?,
): RowFooterUiState =
    when {
        turnActivity == TurnActivity.Idle -> RowFooterUiState.None
        workingActivity != null -> RowFooterUiState.None
        else -> RowFooterUiState.Reserved
    }

/** Put the footer on the latest row, unless that row already has one. */
private fun MutableList<ChatRowUiState>.applyActivityFooter(footer: RowFooterUiState) {
    // None and an empty list add nothing. A row that already carries a footer, such as settled
    // actions, is left alone.
    if (footer == RowFooterUiState.None || isEmpty()) return
    if (last().footer != RowFooterUiState.None) return
    this[lastIndex] = this[lastIndex].withFooter(footer)
}

/**
 * Every row type is copied with only its footer replaced. The exhaustive when means a new row type
 * must be handled here before the code compiles.
 */
private fun ChatRowUiState.withFooter(footer: RowFooterUiState): ChatRowUiState =
    when (this) {
        is ChatRowUiState.UserMessage -> copy(footer = footer)
        is ChatRowUiState.AssistantMessage -> copy(footer = footer)
        is ChatRowUiState.ToolGroup -> copy(footer = footer)
        is ChatRowUiState.SubagentRun -> copy(footer = footer)
        is ChatRowUiState.WorkflowRun -> copy(footer = footer)
        is ChatRowUiState.ToolImages -> copy(footer = footer)
    }

/**
 * Gives a fixed English month and a 24-hour clock without a year, for example "Mar 5, 14:07".
 */
private val MessageTimestampFormat = DateTimeFormatter.ofPattern("MMM d, HH:mm", Locale.ENGLISH)

private fun ChatElement.Message.timestamp(zoneId: ZoneId): String = messageTimestamp(timestampMillis, zoneId)

/**
 * Epoch milliseconds are converted in the given zone. For example, 0 in UTC formats as "Jan 1,
 * 00:00".
 */
fun messageTimestamp(
    millis: Long,
    zoneId: ZoneId,
): String = MessageTimestampFormat.format(Instant.ofEpochMilli(millis).atZone(zoneId))
