// Stand-in for the git4idea plug-in's command runner: runs the git executable found on PATH in the repository
// root and collects its output lines, error lines and exit code.
package git4idea.commands

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class GitCommand private constructor(val name: String) {
    companion object {
        @JvmField val WORKTREE = GitCommand("worktree")
        @JvmField val FOR_EACH_REF = GitCommand("for-each-ref")
        @JvmField val REV_PARSE = GitCommand("rev-parse")
    }
}

class GitLineHandler(val project: Project?, val root: VirtualFile, val command: GitCommand) {
    val parameters = mutableListOf<String>()

    fun addParameters(parameters: List<String>) {
        this.parameters += parameters
    }

    fun addParameters(vararg parameters: String) {
        this.parameters += parameters
    }
}

class GitCommandResult(val exitCode: Int, val output: List<String>, val errorOutput: List<String>) {
    fun success(): Boolean = exitCode == 0

    val errorOutputAsJoinedString: String get() = errorOutput.joinToString("\n")

    val outputAsJoinedString: String get() = output.joinToString("\n")
}

class Git private constructor() {
    fun runCommand(handler: GitLineHandler): GitCommandResult {
        val process = try {
            // The command always runs the git found on PATH, and the handler's project is never
            // read, unlike git4idea, which runs the Git executable set in the IDE's settings.
            ProcessBuilder(listOf("git", handler.command.name) + handler.parameters)
                .directory(File(handler.root.path))
                .start()
        } catch (e: java.io.IOException) {
            return GitCommandResult(-1, emptyList(), listOf(e.message ?: "git cannot start"))
        }
        process.outputStream.close()
        val errors = readInBackground { process.errorStream.bufferedReader().readLines() }
        val output = process.inputStream.bufferedReader().readLines()
        val exitCode = process.waitFor()
        return GitCommandResult(exitCode, output, errors())
    }

    companion object {
        private val instance = Git()

        @JvmStatic
        fun getInstance(): Git = instance
    }
}

/** Reads [read] on another thread; the returned function waits for its result. */
private fun readInBackground(read: () -> List<String>): () -> List<String> {
    var result: List<String> = emptyList()
    val thread = Thread { result = read() }.apply { isDaemon = true; start() }
    return { thread.join(); result }
}
