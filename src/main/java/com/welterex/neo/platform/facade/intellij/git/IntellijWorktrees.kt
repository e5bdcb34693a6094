/*
 * Lists, branches and creates git worktrees through the IDE's git integration for the single
 * repository whose root equals the given path. Each operation first resolves that repository and
 * returns empty results or a missing-repository failure when none matches. Git commands run
 * synchronously through runWorktreeCommand, so callers switch to Dispatchers.IO around them.
 * Creation saves open documents, prunes, runs add, and then trusts the new directory and reloads
 * worktrees only if add succeeded.
 */
package com.welterex.neo.platform.facade.intellij.git

import com.welterex.neo.failure.PlatformFacadeFailures
import com.welterex.neo.platform.facade.git.Worktree
import com.welterex.neo.platform.facade.git.WorktreeCreation
import com.welterex.neo.platform.facade.git.WorktreeRequest
import com.welterex.neo.platform.facade.git.Worktrees
import com.intellij.ide.trustedProjects.TrustedProjects
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.toNioPathOrNull
import git4idea.commands.Git
import git4idea.commands.GitCommand
import git4idea.commands.GitCommandResult
import git4idea.commands.GitLineHandler
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryManager
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class IntellijWorktrees(
	private val project: Project,
	private val root: Path
) : Worktrees {
	override suspend fun list(): List<Worktree> {
		// Waits for VCS initialization, because repositories may not yet be registered and the
		// lookup would otherwise find nothing.
		ProjectLevelVcsManager.getInstance(project).awaitInitialization()
		val repository = rootRepository() ?: return emptyList()
		return withContext(Dispatchers.IO) {
			val result = runWorktreeCommand(repository, listOf("list", "--porcelain"))
			// A failed porcelain listing falls back to knownWorktrees instead of surfacing an
			// error.
			if (result.success()) {
				parsePorcelainWorktrees(result.output)
			} else {
				repository.knownWorktrees()
			}
		}
	}

	override suspend fun branches(): List<String> {
		ProjectLevelVcsManager.getInstance(project).awaitInitialization()
		val repository = rootRepository() ?: return emptyList()
		// Sorting gives callers a stable alphabetical order.
		return repository.branches.localBranches.map { it.name }.sorted()
	}

	override suspend fun create(request: WorktreeRequest): WorktreeCreation {
		ProjectLevelVcsManager.getInstance(project).awaitInitialization()
		val repository = rootRepository()
			?: return WorktreeCreation.Failed(PlatformFacadeFailures.WorktreeRepositoryMissing(root.toString()))
		// The absolute, normalized path is what git receives, what gets trusted and what Created
		// reports, so all three agree.
		val directory = request.directory.toAbsolutePath().normalize()
		// Flush unsaved editor changes before git touches the working tree.
		withContext(Dispatchers.EDT) {
			FileDocumentManager.getInstance().saveAllDocuments()
		}
		val result = withContext(Dispatchers.IO) {
			// The prune result is ignored. It clears entries for worktree directories that no
			// longer exist, so add can reuse such a path.
			runWorktreeCommand(repository, listOf("prune"))
			runWorktreeCommand(repository, arguments(request, directory))
		}
		// Only the add command's exit code and stderr decide the outcome.
		if (!result.success()) {
			return WorktreeCreation.Failed(
				PlatformFacadeFailures.WorktreeCommandFailed(result.exitCode, result.errorOutputAsJoinedString)
			)
		}
		TrustedProjects.setProjectTrusted(directory, true)
		repository.reloadWorktrees()
		return WorktreeCreation.Created(directory)
	}

	/**
	 * Runs "git worktree" with the given arguments in the repository root and blocks until the
	 * command finishes.
	 */
	private fun runWorktreeCommand(repository: GitRepository, arguments: List<String>): GitCommandResult {
		val handler = GitLineHandler(project, repository.root, GitCommand.WORKTREE)
		handler.addParameters(arguments)
		return Git.getInstance().runCommand(handler)
	}

	// The repository whose normalized root path equals this facade's root.
	private fun rootRepository(): GitRepository? =
		GitRepositoryManager.getInstance(project).repositories.firstOrNull { repository ->
			repository.root.toNioPathOrNull()?.toAbsolutePath()?.normalize() == root
		}

	/**
	 * Example: NewBranch(branch "feat", startRef "main") at /w gives "add -b feat /w main", while
	 * ExistingBranch("feat") gives "add /w feat".
	 */
	private fun arguments(request: WorktreeRequest, directory: Path): List<String> =
		when (request) {
			is WorktreeRequest.NewBranch ->
				listOf("add", "-b", request.branch, directory.toString(), request.startRef)
			is WorktreeRequest.ExistingBranch ->
				listOf("add", directory.toString(), request.branch)
		}
}
