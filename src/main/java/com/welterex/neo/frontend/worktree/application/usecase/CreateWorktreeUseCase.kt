/*
 * Turns a dialog form into a worktree creation attempt. It checks the branch, then parses the
 * directory, then probes the filesystem, and only after all three pass does it build and send a
 * facade request. Each early exit returns Invalid with a resource-backed message, and the facade's
 * result maps one-to-one onto Created or Failed.
 */
package com.welterex.neo.frontend.worktree.application.usecase

import com.welterex.neo.frontend.worktree.presentation.WorktreeForm
import com.welterex.neo.platform.facade.git.WorktreeCreation
import com.welterex.neo.platform.facade.git.WorktreeRequest
import com.welterex.neo.platform.facade.git.Worktrees
import com.welterex.neo.ui.foundation.text.UiText
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Validates a [WorktreeForm] and asks [Worktrees] to create the linked worktree it describes.
 *
 * It owns everything the dialog should not have to think about: turning the form into the
 * facade's request, parsing the directory, trimming whitespace, defaulting an empty start ref to `HEAD`, rejecting the
 * obvious mistakes (no branch, no directory, a file in the way, an occupied folder) with a
 * translated sentence on the spot. Only a request that survives those gets near `git`, and a
 * path that only `git` can refuse still comes back over [CreateWorktreeOutcome.Failed].
 */
class CreateWorktreeUseCase(private val worktrees: Worktrees) {

    /**
     * The checks run cheapest first, so a blank branch never touches the filesystem. For example,
     * a branch of "  " trims to empty and returns Invalid(ENTER_BRANCH) even when the directory is
     * also blank.
     */
    suspend operator fun invoke(form: WorktreeForm): CreateWorktreeOutcome {
        val branch = form.branch.trim()
        if (branch.isEmpty()) return CreateWorktreeOutcome.Invalid(ENTER_BRANCH)

        val directory = directoryOf(form.directory) ?: return CreateWorktreeOutcome.Invalid(ENTER_DIRECTORY)
        // Files.exists and Files.list are blocking calls, so the probe runs on the IO dispatcher
        // rather than in the caller's coroutine context.
        val problem = withContext(Dispatchers.IO) { destinationProblem(directory) }
        if (problem != null) return CreateWorktreeOutcome.Invalid(problem)

        // The already trimmed branch and normalized directory are passed in, so the request never
        // carries the form's raw strings.
        val request = toRequest(form, branch, directory)
        return when (val result = worktrees.create(request)) {
            is WorktreeCreation.Created -> CreateWorktreeOutcome.Created(result.path)
            is WorktreeCreation.Failed -> CreateWorktreeOutcome.Failed(result.failure.detail)
        }
    }

    /**
     * For a new branch, a start ref of "  " trims to empty and becomes HEAD, while "main " becomes
     * "main". An existing branch has no start ref to fill.
     */
    private fun toRequest(form: WorktreeForm, branch: String, directory: Path): WorktreeRequest =
        when (form) {
            is WorktreeForm.NewBranch ->
                WorktreeRequest.NewBranch(
                    branch = branch,
                    startRef = form.startRef.trim().ifEmpty { DEFAULT_START_REF },
                    directory = directory,
                )
            is WorktreeForm.ExistingBranch ->
                WorktreeRequest.ExistingBranch(branch = branch, directory = directory)
        }

    private companion object {
        /**
         * The start ref a blank "Start from" field falls back to.
         *
         * `HEAD` is the sensible default: "branch off wherever I am now".
         */
        const val DEFAULT_START_REF = "HEAD"

        val ENTER_BRANCH = UiText.Resource("worktree.error.enterBranch")
        val ENTER_DIRECTORY = UiText.Resource("worktree.error.enterDirectory")
        val NOT_A_DIRECTORY = UiText.Resource("worktree.error.destinationIsFile")
        val NOT_EMPTY = UiText.Resource("worktree.error.destinationNotEmpty")
    }

    /**
     * The directory the worktree is created at, as an absolute, normalized path. Relative paths
     * resolve against the process directory the app was launched from, which spares the user from
     * typing a full path. A blank or unparseable value is no directory at all.
     */
    private fun directoryOf(raw: String): Path? {
        // Trimming first means " ./wt " and "./wt" give the same path, and a value of only
        // whitespace counts as blank.
        val text = raw.trim()
        if (text.isEmpty()) return null
        return try {
            // For example, "../wt" entered while the process runs in /home/u/repo resolves to
            // /home/u/repo/../wt, which normalize folds to /home/u/wt.
            Path.of(text).toAbsolutePath().normalize()
        } catch (e: InvalidPathException) {
            null
        }
    }

    /**
     * Why [directory] cannot receive a new checkout, or `null` if `git worktree add` will accept it.
     *
     * A worktree is a directory the repository maintains; adding one over an existing checkout
     * cannot be what the user meant, and adding one over a file fails inside git. Refusing
     * here gives the user a sentence they can act on.
     *
     * The target itself is fine to not exist — it is about to.
     */
    private fun destinationProblem(directory: Path): UiText? {
        if (!Files.exists(directory)) return null
        if (!Files.isDirectory(directory)) return NOT_A_DIRECTORY
        // Any single entry, including hidden ones, marks the folder as occupied. findAny stops at
        // the first entry, and use closes the directory stream.
        val occupied = Files.list(directory).use { it.findAny().isPresent }
        return if (occupied) NOT_EMPTY else null
    }
}
