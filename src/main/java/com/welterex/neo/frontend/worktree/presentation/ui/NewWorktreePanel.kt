/*
 * Renders the inline form that collects a branch, a start ref and a directory for a new worktree,
 * then hands the three raw texts to onCreate. The caller owns the status, the branch list and the
 * directory proposal. The form owns the three text states. The directory field follows
 * proposedDirectory for the typed branch until the user types something different, and from then
 * on it stays as typed. Enter from any field and the create button share one submit lambda, which
 * does nothing while the status is Creating.
 */
package com.welterex.neo.frontend.worktree.presentation.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight

import com.welterex.neo.frontend.worktree.presentation.WorktreeCreationStatus
import com.welterex.neo.frontend.worktree.presentation.theme.NewWorktreePanelDefaults
import com.welterex.neo.ui.foundation.card.ErrorCard
import com.welterex.neo.ui.foundation.form.FormComboField
import com.welterex.neo.ui.foundation.text.ShimmerText
import com.welterex.neo.ui.foundation.text.asString
import com.welterex.neo.ui.foundation.text.rawText
import com.welterex.neo.ui.foundation.text.stringResource

import java.nio.file.Path

import kotlinx.collections.immutable.ImmutableList
import kotlinx.collections.immutable.toImmutableList

import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField

/**
 * This is the initial start-ref text and the first option in the start-from list, so a new branch
 * starts from HEAD unless the user picks another ref.
 */
private const val DEFAULT_START_REF = "HEAD"

/**
 * Inline bar title for the new-worktree form.
 */
@Composable
fun NewWorktreeHeader() {
    Text(text = stringResource("worktree.new"), fontWeight = FontWeight.SemiBold)
}

/**
 * The inline new-worktree form body.
 *
 * Focus lands on the branch field when the form is shown.
 */
@Composable
fun NewWorktreePanel(
    status: WorktreeCreationStatus,
    branches: ImmutableList<String>,
    proposedDirectory: (branch: String) -> Path,
    onCreate: (branch: String, startRef: String, directory: String) -> Unit,
    onCancel: () -> Unit,
    /** Lazily fill [branches]; invoked when a combo field's dropdown opens. */
    onBranchesOpen: () -> Unit,
) {
    val focus = remember { FocusRequester() }
    // The collectors below are keyed on state objects and are never restarted. Reading through
    // this holder makes them call the latest proposedDirectory rather than the one captured at
    // first composition.
    val propose = rememberUpdatedState(proposedDirectory)
    // This runs once when the panel enters composition, which is after the branch field's
    // focusRequester modifier is attached.
    LaunchedEffect(Unit) { focus.requestFocus() }

    val branch = remember { TextFieldState() }
    val startRef = remember { TextFieldState(DEFAULT_START_REF) }
    val directory = remember { TextFieldState() }
    // This latches to true and nothing here resets it, so after one manual edit the directory no
    // longer tracks the branch for the panel's lifetime.
    val directoryEdited = remember { mutableStateOf(false) }

    // The directory follows the proposal for the typed branch until the user edits it.
    LaunchedEffect(branch) {
        // snapshotFlow emits the current text first and then each change. The empty initial branch
        // therefore already fills the directory with the proposal for "", and typing "feat"
        // replaces it with the proposal for "feat".
        snapshotFlow { branch.text.toString() }.collect { typed ->
            if (!directoryEdited.value) directory.setTextAndPlaceCursorAtEnd(propose.value(typed).toString())
        }
    }
    // Any directory text that differs from the current proposal counts as a manual edit.
    LaunchedEffect(directory) {
        // Auto-filled text equals the proposal, so the collector above never trips this flag. For
        // example, if the proposal for "x" is "/repo/x", typing "/tmp/x" sets the flag.
        snapshotFlow { directory.text.toString() }
            .collect { if (it != propose.value(branch.text.toString()).toString()) directoryEdited.value = true }
    }

    // The start-from field is hidden when the typed name is an existing branch.
    val existing = branch.text.toString().trim() in branches
    // Keying on status keeps the Creating guard current. Field texts are read at call time, so the
    // fields need not be keys.
    val submit = remember(status, onCreate) {
        {
            if (status != WorktreeCreationStatus.Creating) {
                onCreate(branch.text.toString(), startRef.text.toString(), directory.text.toString())
            }
        }
    }
    // The lambda returns true only for an Enter key-down, which consumes it before the focused
    // field sees it. Key-ups and other keys return false and pass through.
    val onKey = remember(submit) {
        { event: KeyEvent ->
            val enter = event.type == KeyEventType.KeyDown && event.key == Key.Enter
            if (enter) submit()
            enter
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            // Inset leaves room for the focused field's outline.
            .padding(
                horizontal = NewWorktreePanelDefaults.FocusOutlineInset,
                vertical = NewWorktreePanelDefaults.SectionVerticalPadding,
            )
            // Enter submits from any field. onPreviewKeyEvent fires on the way down
            // (root → focused field), so it sees Enter before the focused field handles it.
            .onPreviewKeyEvent(onKey),
        verticalArrangement = Arrangement.spacedBy(NewWorktreePanelDefaults.RowSpacing),
    ) {
        // This field carries the FocusRequester that gets initial focus.
        LabeledRow(stringResource("worktree.branch")) {
            FormComboField(
                state = branch,
                options = branches,
                onOpen = onBranchesOpen,
                modifier = Modifier.fillMaxWidth().focusRequester(focus).testTag("worktree-branch"),
            )
        }
        if (!existing) {
            LabeledRow(stringResource("worktree.from")) {
                FormComboField(
                    state = startRef,
                    options = (listOf(DEFAULT_START_REF) + branches).toImmutableList(),
                    onOpen = onBranchesOpen,
                    modifier = Modifier.fillMaxWidth().testTag("worktree-start-ref"),
                )
            }
        }
        LabeledRow(stringResource("worktree.directory")) {
            TextField(state = directory, modifier = Modifier.fillMaxWidth())
        }
        // The line sits between the fields and the buttons, and it takes no space when idle.
        StatusLine(status)
        Row(horizontalArrangement = Arrangement.spacedBy(NewWorktreePanelDefaults.RowSpacing)) {
            // Disabling mirrors the guard inside submit. The Enter path relies on that guard
            // alone.
            DefaultButton(
                onClick = submit,
                enabled = status != WorktreeCreationStatus.Creating,
                // Testability: stable E2E handle.
                modifier = Modifier.testTag("worktree-create"),
            ) { Text(stringResource("worktree.create")) }
            // Cancel stays enabled while creating.
            OutlinedButton(onClick = onCancel) { Text(stringResource("worktree.cancel")) }
        }
    }
}

/** A fixed-width label beside its field, spanning the full bar width. */
@Composable
private fun LabeledRow(label: String, field: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(NewWorktreePanelDefaults.RowSpacing),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            modifier = Modifier.width(NewWorktreePanelDefaults.LabelWidth),
        )
        // The weight gives the field all width left after the fixed-width label.
        Column(modifier = Modifier.weight(1f)) { field() }
    }
}

/** Inline status under the form: hidden when idle, shimmering while creating, error when invalid or failed. */
@Composable
private fun StatusLine(status: WorktreeCreationStatus) {
    // The when is exhaustive over the status type, so a new status case will not compile until it
    // is handled here.
    when (status) {
        WorktreeCreationStatus.Idle -> Unit
        WorktreeCreationStatus.Creating -> ShimmerText(stringResource("worktree.creating"), maxLines = 1)
        is WorktreeCreationStatus.Invalid -> CreationError(status.message.asString())
        is WorktreeCreationStatus.Failed -> CreationError(rawText(status.output))
    }
}

/**
 * Both Invalid and Failed render through this card, so tests find either error under one tag.
 */
@Composable
private fun CreationError(text: String) {
    ErrorCard(
        title = text,
        modifier = Modifier.testTag("worktree-error"),
    )
}
