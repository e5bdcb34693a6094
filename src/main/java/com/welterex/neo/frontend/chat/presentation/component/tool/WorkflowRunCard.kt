/*
 * Renders a workflow run as the shared run card by passing the run's title, start and finish times
 * and status visuals to RunCard. The status goes through runStatusVisuals. A Stop control is built
 * only when the run's stop is non-null, while Open is always wired to onOpen.
 */
package com.welterex.neo.frontend.chat.presentation.component.tool

import androidx.compose.runtime.Composable
import com.welterex.neo.frontend.chat.presentation.state.WorkflowRunUiState
import com.welterex.neo.ui.foundation.card.ActivityCardStatusVisuals
import com.welterex.neo.ui.foundation.text.rawText
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys

/**
 * Test tag for the card's Open button.
 */
internal const val WORKFLOW_OPEN_BUTTON_TEST_TAG = "workflow-open-button"

/**
 * Test tag carried by RunCardStop, so it exists only while the run offers a stop.
 */
internal const val WORKFLOW_STOP_BUTTON_TEST_TAG = "workflow-stop-button"

/** 工作流运行卡片的图标 key：Toolwindows.ToolWindowRun。 */
internal val workflowIconKey: IconKey = AllIconsKeys.Toolwindows.ToolWindowRun

/** 工作流运行卡片：标题 + 状态 + 计时 + Stop + Open。 */
@Composable
internal fun WorkflowRunCard(
    run: WorkflowRunUiState,
    onOpen: () -> Unit,
    onStop: () -> Unit,
) {
    RunCard(
        icon = workflowIconKey,
        title = rawText(run.title),
        status = run.activityStatusVisuals(),
        startedAtMillis = run.startedAtMillis,
        finishedAtMillis = run.finishedAtMillis,
        stop = if (run.stop != null) RunCardStop(WORKFLOW_STOP_BUTTON_TEST_TAG, onStop) else null,
        openTestTag = WORKFLOW_OPEN_BUTTON_TEST_TAG,
        onOpen = onOpen,
    )
}

/** UI 状态 → 共享状态颜色语义。 */
internal fun WorkflowRunUiState.activityStatusVisuals(): ActivityCardStatusVisuals? =
    runStatusVisuals(status)
