/*
 * Renders the detail body of a workflow background item as a scrollable column: the optional input
 * message, a waiting shimmer, one collapsible section per phase with a card for each stage, and
 * finally the output message. The body keeps one piece of local state, a map of expansion choices
 * made by the user, keyed by phase name and reset whenever the item id changes. Each phase is
 * expanded by the user's stored choice if there is one, or else by whether the phase has not yet
 * finished. Stage cards pass the stage id back out, through onOpenStage to open it or through a
 * CancelSubagent action to stop it.
 */
package com.welterex.neo.frontend.chat.presentation.component.background

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import com.welterex.neo.frontend.chat.presentation.action.ChatAction
import com.welterex.neo.frontend.chat.presentation.component.message.markdown.ProvideChatMarkdown
import com.welterex.neo.frontend.chat.presentation.component.tool.CollapsibleHeader
import com.welterex.neo.frontend.chat.presentation.component.tool.RunCard
import com.welterex.neo.frontend.chat.presentation.component.tool.RunCardStop
import com.welterex.neo.frontend.chat.presentation.component.tool.runStatusVisuals
import com.welterex.neo.frontend.chat.presentation.component.tool.SubagentIconKey
import com.welterex.neo.frontend.chat.presentation.component.tool.ToolStatusIndication
import com.welterex.neo.frontend.chat.presentation.state.BackgroundItemUiState
import com.welterex.neo.frontend.chat.presentation.state.ElapsedUiState
import com.welterex.neo.frontend.chat.presentation.state.WorkflowPhaseStatus
import com.welterex.neo.frontend.chat.presentation.state.WorkflowPhaseUiState
import com.welterex.neo.frontend.chat.presentation.theme.BackgroundTasksTabDefaults
import com.welterex.neo.ui.foundation.motion.Motion
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.foundation.theme.LocalTextStyle

/**
 * Map key for phases whose name is null, so every unnamed phase shares one entry in the toggle map
 * and toggling one affects them all; phases with duplicate names likewise share an entry.
 */
private const val UNPHASED_KEY = ""

@Composable
fun WorkflowSheetBody(
    item: BackgroundItemUiState.Workflow,
    onAction: (ChatAction) -> Unit,
    onOpenStage: (String) -> Unit,
) {
    // Every markdown callback (links, code copy, mentions, ask-about) is wrapped as a ChatAction
    // and sent through onAction, so the input and output messages need no handlers of their own.
    ProvideChatMarkdown(
        onOpenLink = { url -> onAction(ChatAction.OpenLink(url)) },
        onCopyCode = { code -> onAction(ChatAction.CopyCode(code)) },
        onCopyLink = { url -> onAction(ChatAction.CopyLink(url)) },
        onOpenMention = { mention -> onAction(ChatAction.OpenMention(mention)) },
        onAskAboutSelection = { selected -> onAction(ChatAction.AskAboutSelection(selected)) },
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(
                BackgroundTasksTabDefaults.WorkflowSectionSpacing,
            ),
            horizontalAlignment = Alignment.Start,
        ) {
            // The input message is composed only when the item carries one.
            item.input?.let { WorkflowInputMessage(it, onAction = onAction) }

            // Shown only while no phase has arrived and the workflow is still running.
            if (item.phases.isEmpty() && !item.status.isTerminal) {
                ShimmerText(stringResource("workflow.waitingForProgress"))
            }

            // Keyed by the item id so user toggles reset when the item changes.
            val expandedByUser = remember(item.id) { mutableStateMapOf<String, Boolean>() }
            item.phases.forEach { phase ->
                val key = phase.name ?: UNPHASED_KEY
                WorkflowPhase(
                    phase = phase,
                    expanded = expandedByUser[key] ?: (phase.status != WorkflowPhaseStatus.FINISHED),
                    onToggle = { expandedByUser[key] = it },
                    onAction = onAction,
                    onOpenStage = onOpenStage,
                )
            }

            // Always composed after all phases, whatever their state, and given the item id
            // alongside the output.
            WorkflowOutputMessage(item.id, item.output, onAction = onAction)
        }
    }
}

@Composable
private fun WorkflowPhase(
    phase: WorkflowPhaseUiState,
    expanded: Boolean,
    onToggle: (Boolean) -> Unit,
    onAction: (ChatAction) -> Unit,
    onOpenStage: (String) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth()
            .testTag("chat-background-tasks-workflow-phase")
            .animateContentSize(animationSpec = Motion.long()),
        verticalArrangement = Arrangement.spacedBy(BackgroundTasksTabDefaults.WorkflowRowSpacing),
        horizontalAlignment = Alignment.Start,
    ) {
        val hasStages = phase.stages.isNotEmpty()
        CollapsibleHeader(
            indication = phase.status.indication(),
            count = phase.progress?.let {
                // Trailing text is shown only when the phase reports progress, formatted from done
                // and total, for example 2 and 5.
                stringResource("workflow.phase.progress", it.done, it.total)
            },
            expanded = hasStages && expanded,
            // Phases without stages get a static header.
            onToggle = if (hasStages) {
                { onToggle(!expanded) }
            } else {
                null
            },
            modifier = Modifier.testTag("chat-background-tasks-workflow-phase-header"),
        ) {
            BasicText(
                text = phase.name?.let { rawText(it) } ?: stringResource("workflow.phase.unnamed"),
                modifier = Modifier.weight(1f),
                style = LocalTextStyle.current,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }

        if (hasStages && expanded) {
            Column(
                Modifier.fillMaxWidth().padding(
                    start = BackgroundTasksTabDefaults.WorkflowStageIndent,
                    top = BackgroundTasksTabDefaults.WorkflowSectionContentTopPadding,
                ),
                verticalArrangement = Arrangement.spacedBy(BackgroundTasksTabDefaults.WorkflowRowSpacing),
                horizontalAlignment = Alignment.Start,
            ) {
                // Each stage maps its own id into both callbacks, so opening goes to onOpenStage
                // and cancelling dispatches CancelSubagent for that stage only.
                phase.stages.forEach { stage ->
                    WorkflowStageCard(
                        stage = stage,
                        onOpen = { onOpenStage(stage.id) },
                        onCancel = { onAction(ChatAction.CancelSubagent(stage.id)) },
                    )
                }
            }
        }
    }
}

@Composable
private fun WorkflowStageCard(
    stage: BackgroundItemUiState.Subagent,
    onOpen: () -> Unit,
    onCancel: () -> Unit,
) {
    RunCard(
        icon = SubagentIconKey,
        title = rawText(stage.title),
        status = runStatusVisuals(stage.status, stage.hasPendingPermission),
        startedAtMillis = stage.elapsed?.startedAtMillis,
        finishedAtMillis = (stage.elapsed as? ElapsedUiState.Finished)?.finishedAtMillis,
        // The stop control is offered only for cancellable stages.
        stop = if (stage.isCancellable) RunCardStop(testTag = "subagent-cancel-button", onStop = onCancel) else null,
        openTestTag = "subagent-open-button",
        onOpen = onOpen,
        modifier = Modifier,
    )
}

// STOPPED has no matching status indication.
private fun WorkflowPhaseStatus.indication(): ToolStatusIndication? = when (this) {
    WorkflowPhaseStatus.RUNNING -> ToolStatusIndication.RUNNING
    WorkflowPhaseStatus.FINISHED -> ToolStatusIndication.FINISHED
    WorkflowPhaseStatus.FAILED -> ToolStatusIndication.FAILED
    // STOPPED phases pass a null status to the header.
    WorkflowPhaseStatus.STOPPED -> null
}
