// Stand-in for the git4idea plug-in's repositories: a project's repositories are the git work trees at or
// above its folder; their local branches and worktrees are read with git on each request.
package git4idea.repo

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import git4idea.GitLocalBranch
import git4idea.GitStandardLocalBranch
import git4idea.GitWorkingTree
import git4idea.commands.Git
import git4idea.commands.GitCommand
import git4idea.commands.GitLineHandler
import java.nio.file.Path

class GitBranchesCollection internal constructor(val localBranches: Collection<GitLocalBranch>)

class GitWorkingTreeHolder internal constructor(private val repository: GitRepository) {
    @Volatile
    private var cached: List<GitWorkingTree>? = null

    val workingTrees: Collection<GitWorkingTree>
        get() = cached ?: load().also { cached = it }

    /** Forgets the known worktrees; the next read lists them again. */
    fun scheduleReload() {
        cached = null
    }

    private fun load(): List<GitWorkingTree> {
        val result = repository.git(GitCommand.WORKTREE, "list", "--porcelain")
        if (!result.success()) return emptyList()
        return result.output.joinToString("\n").split("\n\n").mapNotNull { block ->
            val lines = block.lines()
            val path = lines.firstOrNull { it.startsWith("worktree ") }?.removePrefix("worktree ") ?: return@mapNotNull null
            val branch = lines.firstOrNull { it.startsWith("branch refs/heads/") }?.removePrefix("branch refs/heads/")
            GitWorkingTree(com.intellij.openapi.vcs.FilePath(path), branch?.let(::GitStandardLocalBranch))
        }
    }
}

class GitRepository internal constructor(val project: Project, val root: VirtualFile) {
    /**
     * Each read of this property runs git again, unlike git4idea, where a repository holds its
     * branches as state that is refreshed when the repository changes.
     */
    val branches: GitBranchesCollection
        get() {
            val result = git(GitCommand.FOR_EACH_REF, "--format=%(refname:short)", "refs/heads")
            return GitBranchesCollection(if (result.success()) result.output.filter { it.isNotBlank() }.map(::GitLocalBranch) else emptyList())
        }

    val workingTreeHolder = GitWorkingTreeHolder(this)

    internal fun git(command: GitCommand, vararg parameters: String) =
        Git.getInstance().runCommand(GitLineHandler(project, root, command).apply { addParameters(*parameters) })
}

/**
 * Each call to getInstance makes a new manager, unlike git4idea, where the manager is one service
 * per project.
 */
class GitRepositoryManager private constructor(private val project: Project) {
    /** The repository whose work tree holds the project folder, if any. */
    val repositories: List<GitRepository>
        get() {
            // This finds at most one repository, the work tree that holds the project folder, and
            // it runs git rev-parse and makes a new repository object on each read, unlike
            // git4idea, which lists the registered Git roots.
            val base = project.basePath ?: return emptyList()
            val baseFile = LocalFileSystem.getInstance().findFileByPath(base) ?: return emptyList()
            val top = Git.getInstance().runCommand(GitLineHandler(project, baseFile, GitCommand.REV_PARSE).apply { addParameters("--show-toplevel") })
            if (!top.success()) return emptyList()
            val root = top.output.firstOrNull()?.let { LocalFileSystem.getInstance().findFileByNioFile(Path.of(it)) } ?: return emptyList()
            return listOf(GitRepository(project, root))
        }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): GitRepositoryManager = GitRepositoryManager(project)
    }
}
