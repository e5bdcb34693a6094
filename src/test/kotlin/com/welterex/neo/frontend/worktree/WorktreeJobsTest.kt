/*
 * Worktrees as the worktree container joins them, over the host's git worktrees of a real temporary
 * repository: list and select, create a worktree for a new branch, and reject a bad form.
 */
package com.welterex.neo.frontend.worktree

import com.intellij.openapi.project.Project
import com.welterex.neo.frontend.worktree.application.WorktreeDirectoryManager
import com.welterex.neo.frontend.worktree.presentation.WorktreeCreationStatus
import com.welterex.neo.frontend.worktree.presentation.WorktreeViewModel
import com.welterex.neo.platform.facade.git.WorktreeHead
import com.welterex.neo.platform.facade.intellij.git.IntellijWorktreesFactory
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class WorktreeJobsTest {
    /**
     * The real path resolves any symlink in the temporary directory, so expected paths built from
     * base compare equal to the paths that come back from git.
     */
    private val base: Path = Files.createTempDirectory("neo-worktrees").toRealPath()
    /**
     * The repository sits inside base, so sibling worktree directories proposed next to it land in
     * base too.
     */
    private val repo: Path = Files.createDirectory(base.resolve("repo"))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private fun git(vararg args: String) {
        // User name and email are passed with -c, so the commit below works without any global git
        // configuration.
        val process = ProcessBuilder(listOf("git", "-c", "user.name=Neo", "-c", "user.email=neo@localhost") + args)
            .directory(repo.toFile()).redirectErrorStream(true).start()
        // All output, stderr included, is read before waitFor, so a full pipe cannot block the
        // process. A non-zero exit throws an IllegalStateException that carries the output.
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }

    init {
        git("init", "-q", "-b", "main")
        Files.writeString(repo.resolve("README"), "neo\n")
        git("add", "README")
        git("commit", "-q", "-m", "first")
    }

    private val worktrees = IntellijWorktreesFactory().create(Project("demo", repo.toString()), repo)
    /**
     * The directory manager and the view model share the scope and the worktrees object built from
     * repo.
     */
    private val directories = WorktreeDirectoryManager(scope, worktrees, repo)
    private val viewModel = WorktreeViewModel(scope, worktrees, directories)

    @AfterEach
    fun close() = scope.cancel()

    @Test
    fun `worktrees are listed, created from a new branch and selected`() = runBlocking {
        withTimeout(30.seconds) {
            // The list is waited on until it is not empty. The assertions then expect the main
            // worktree alone.
            val listed = viewModel.list.first { it.isNotEmpty() }
            assertEquals(listOf(repo), listed.map { it.path })
            assertEquals(WorktreeHead.Branch("main"), listed.single().head)
            // At first the main worktree is selected.
            assertEquals(repo, viewModel.selected.value)

            // Creation is started first. The branches are then waited on until they are exactly
            // ["main"].
            viewModel.startCreation()
            viewModel.branches.first { it == listOf("main") }
            // The proposed directory for "feature/x" sits next to repo: repo's name, a dash, and
            // the branch with its slash turned into a dash, giving base/repo-feature-x.
            val target = viewModel.proposedDirectory("feature/x")
            assertEquals(base.resolve("repo-feature-x"), target)
            // The arguments are the new branch, an empty base ref and the target directory.
            viewModel.create("feature/x", "", target.toString())
            // `created` emits the directory of the worktree just made.
            assertEquals(target, viewModel.created.first())

            // The new worktree is listed, selected, and shown by the selector.
            assertEquals(listOf(repo, target), viewModel.list.value.map { it.path })
            assertEquals(WorktreeHead.Branch("feature/x"), viewModel.list.value[1].head)
            assertEquals(target, viewModel.selected.value)
            // The selector state is waited on until it shows both rows.
            val selector = viewModel.uiState.first { it.rows.size == 2 }
            assertEquals("repo-feature-x", selector.selectedLabel)
            assertEquals(listOf(false, true), selector.rows.map { it.selected })

            viewModel.select(repo)
            assertEquals(repo, viewModel.selected.value)
        }
    }

    @Test
    fun `a blank branch, a used directory and a failing git command are reported`() = runBlocking {
        withTimeout(30.seconds) {
            viewModel.create("  ", "", base.resolve("x").toString())
            // Each create is followed by a wait for the first status that is no longer Creating. A
            // blank branch gives Invalid.
            assertInstanceOf(WorktreeCreationStatus.Invalid::class.java, viewModel.creation.first { it !is WorktreeCreationStatus.Creating })

            // The repository's own directory as the target is also Invalid.
            viewModel.create("other", "", repo.toString())
            assertInstanceOf(WorktreeCreationStatus.Invalid::class.java, viewModel.creation.first { it !is WorktreeCreationStatus.Creating })

            // A base ref that does not exist passes validation, but git fails. The result is
            // Failed, carrying git's output.
            viewModel.create("other", "no-such-ref", base.resolve("other").toString())
            val failed = viewModel.creation.first { it !is WorktreeCreationStatus.Creating }
            assertInstanceOf(WorktreeCreationStatus.Failed::class.java, failed)
            assertTrue((failed as WorktreeCreationStatus.Failed).output.isNotBlank())
        }
    }
}
