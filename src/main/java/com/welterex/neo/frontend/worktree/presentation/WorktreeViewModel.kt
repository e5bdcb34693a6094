/*
 * Connects the worktree screen to the directory manager and the worktree creation use case. The
 * listing and the selection come straight from the manager's flows, and uiState combines both
 * through the mapper, starting eagerly from the hidden state. Creation runs in a fixed order:
 * startCreation resets the status and loads branches, then create builds an existing-branch or
 * new-branch form from that branch list and runs the use case in scope. On success the path goes
 * to the manager first, the status returns to Idle, and only then is the path sent on created.
 */
package com.welterex.neo.frontend.worktree.presentation

import com.welterex.neo.frontend.worktree.application.WorktreeDirectoryManager
import com.welterex.neo.frontend.worktree.application.usecase.CreateWorktreeOutcome
import com.welterex.neo.frontend.worktree.application.usecase.CreateWorktreeUseCase
import com.welterex.neo.frontend.worktree.presentation.mapper.WorktreeSelectorMapper
import com.welterex.neo.platform.facade.git.Worktree
import com.welterex.neo.platform.facade.git.Worktrees
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** Presentation boundary for worktree selection and creation. */
class WorktreeViewModel(
    private val scope: CoroutineScope,
    private val worktrees: Worktrees,
    private val directories: WorktreeDirectoryManager,
) {

    /**
     * The use case shares the same Worktrees instance that refreshBranches queries.
     */
    private val createWorktree = CreateWorktreeUseCase(worktrees)

    /**
     * Drives the new-worktree sheet, and its Creating value is also the lock that create checks.
     */
    private val _creation = MutableStateFlow<WorktreeCreationStatus>(WorktreeCreationStatus.Idle)
    /**
     * Stays empty until refreshBranches completes, and while it is empty every create call builds
     * a NewBranch form.
     */
    private val _branches = MutableStateFlow<List<String>>(emptyList())
    /**
     * A buffered channel rather than a state flow, so each created path goes once to a single
     * collector and a repeated path is not merged away.
     */
    private val createdChannel = Channel<Path>(Channel.BUFFERED)

    /** Git-reported worktrees. */
    val list: StateFlow<List<Worktree>> = directories.list

    /** Selected chat directory. */
    val selected: StateFlow<Path> = directories.selected

    /** New-worktree sheet status. */
    val creation: StateFlow<WorktreeCreationStatus> = _creation.asStateFlow()

    /** Existing repository branch names. */
    val branches: StateFlow<List<String>> = _branches.asStateFlow()

    /** Emits a path only after the worktree is created and added to the directory manager. */
    val created: Flow<Path> = createdChannel.receiveAsFlow()

    /** Main-screen selector presentation. */
    val uiState: StateFlow<WorktreeSelectorUiState> = combine(
        directories.list,
        directories.selected,
        WorktreeSelectorMapper::uiState,
    ).stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = WorktreeSelectorUiState.hidden,
    )

    /** Chat-scoped selector presentation. */
    fun forChat(state: WorktreeSelectorUiState, startedCwd: Path?): WorktreeSelectorUiState =
        WorktreeSelectorMapper.forChat(state, startedCwd)

    /** Refreshes the worktree list. */
    fun refresh() {
        directories.refresh()
    }

    /** Selects a directory. */
    fun select(path: Path) {
        directories.select(path)
    }

    /** Starts the new-worktree sheet and refreshes available branches. */
    fun startCreation() {
        _creation.value = WorktreeCreationStatus.Idle
        refreshBranches()
    }

    /** Loads branch names for the new-worktree sheet. */
    fun refreshBranches() {
        // Loads asynchronously, so a create call made before this finishes sees the previous
        // branch list.
        scope.launch { _branches.value = worktrees.branches() }
    }

    /** Default directory for a branch, next to the managed root. */
    fun proposedDirectory(branch: String): Path {
        // Example: root /repos/app and branch " feature/login " give the segment feature-login and
        // the directory /repos/app-feature-login.
        val branchSegment = branch.trim().replace('/', '-')
        return directories.root.resolveSibling("${directories.root.fileName}-$branchSegment")
    }

    /** Chooses existing-branch versus new-branch creation for the form and starts it. */
    fun create(branch: String, startRef: String, directory: String) {
        // Ignores calls while a creation is in flight, so a double submit starts only one job.
        if (_creation.value == WorktreeCreationStatus.Creating) return

        val name = branch.trim()
        // Membership uses the trimmed name against the last loaded branches; for example "main "
        // matches main and yields ExistingBranch, which carries no startRef.
        val form = if (name in _branches.value) {
            WorktreeForm.ExistingBranch(branch = branch, directory = directory)
        } else {
            WorktreeForm.NewBranch(branch = branch, startRef = startRef, directory = directory)
        }

        // Set before launching, so the guard above is already closed when this method returns.
        _creation.value = WorktreeCreationStatus.Creating
        scope.launch {
            when (val outcome = createWorktree(form)) {
                is CreateWorktreeOutcome.Invalid ->
                    _creation.value = WorktreeCreationStatus.Invalid(outcome.message)
                is CreateWorktreeOutcome.Failed ->
                    _creation.value = WorktreeCreationStatus.Failed(outcome.output)
                is CreateWorktreeOutcome.Created ->
                    directories.added(outcome.path).also {
                        // Runs after added, so collectors of created see the manager already
                        // holding the path and the status back at Idle.
                        _creation.value = WorktreeCreationStatus.Idle
                        createdChannel.send(outcome.path)
                    }
            }
        }
    }
}
