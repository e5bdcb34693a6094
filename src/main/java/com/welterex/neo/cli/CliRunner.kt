package com.welterex.neo.cli

import com.welterex.neo.failure.CliFailures
import com.welterex.neo.failure.FailureException
import java.io.IOException
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Runs a CLI within a strict time budget; no interactivity is supported.
 */
class CliRunner(
    private val budget: Duration = DEFAULT_BUDGET,
    private val startProcess: (ProcessBuilder) -> Process = ProcessBuilder::start,
) {
    /**
     * Runs an executable and returns only the bytes it wrote to stdout.
     *
     * A failed start, an unsuccessful exit, and timeout map to distinct typed failures.
     *
     * @param executable path of the program to run
     * @param arguments the arguments passed to it
     * @param workingDirectory the directory the program runs in
     * @param environment extra variables added on top of the inherited ones
     * @return the process's standard output, decoded as UTF-8
     */
    suspend fun run(
        executable: Path,
        arguments: List<String>,
        workingDirectory: Path,
        environment: Map<String, String>,
    ): String = withContext(Dispatchers.IO) {
        val process = start(executable, arguments, workingDirectory, environment)

        try {
            // Stdout is drained concurrently while waiting, so a child that fills the pipe buffer
            // cannot stall and falsely hit the timeout.
            val output = async { process.inputStream.use { it.readAllBytes().toString(Charsets.UTF_8) } }
            // runInterruptible lets coroutine cancellation interrupt the blocking wait; the
            // default budget of 20 seconds becomes a 20000 ms wait.
            val finished = runInterruptible { process.waitFor(budget.inWholeMilliseconds, TimeUnit.MILLISECONDS) }
            if (!finished) {
                throw FailureException(
                    CliFailures.TimedOut(
                        budget,
                        "The CLI did not finish within ${budget.toJavaDuration()}",
                    ),
                )
            }

            // exitValue is only reached once waitFor returned true, so the process has already
            // exited here.
            val code = process.exitValue()
            if (code != 0) {
                throw FailureException(CliFailures.ExitedWithError(code, "The CLI exited with $code"))
            }
            // Output is awaited after the exit check, so a failed run never returns partial
            // stdout.
            output.await()
        } finally {
            // NonCancellable keeps cleanup running even when the caller was cancelled; it also
            // runs after a successful exit.
            withContext(NonCancellable) { killTree(process) }
        }
    }

    private fun start(
        executable: Path,
        arguments: List<String>,
        workingDirectory: Path,
        environment: Map<String, String>,
    ): Process {
        // The executable and arguments go straight to the OS with no shell, and stderr is
        // discarded so it cannot block the child.
        val builder = ProcessBuilder(listOf(executable.toString()) + arguments)
            .directory(workingDirectory.toFile())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
        // Entries here replace inherited variables of the same name.
        builder.environment().putAll(environment)

        return try {
            // Closing stdin means a child that reads input sees end of stream instead of waiting.
            startProcess(builder).apply { outputStream.close() } // no interactivity
        } catch (error: IOException) {
            throw FailureException(CliFailures.StartFailed("The CLI could not be started"), error)
        }
    }

    private fun killTree(process: Process) {
        // Children are killed before the parent, since after the parent dies they may no longer be
        // listed as its descendants.
        process.descendants().forEach { it.destroyForcibly() } // terminate the whole process tree
        process.destroyForcibly()
        // The wait is capped at KILL_WAIT, and its result is ignored.
        process.waitFor(KILL_WAIT.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    }

    companion object {
        val DEFAULT_BUDGET = 20.seconds

        private val KILL_WAIT = 2.seconds
    }
}
