/*
 * Checks that CliRunner returns only what the program wrote to stdout, runs it in the given
 * directory with the given environment, and reports a non-zero exit, a run over its time budget
 * and a failed start as distinct failures. Commands run through /bin/sh.
 */
package com.welterex.neo.cli

import com.welterex.neo.failure.CliFailures
import com.welterex.neo.failure.FailureException
import java.nio.file.Path
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CliRunnerTest {
    @TempDir
    lateinit var dir: Path

    private val shell = Path.of("/bin/sh")

    /**
     * Every run through this helper passes GREETING=hi as the environment.
     */
    private fun run(script: String, runner: CliRunner = CliRunner()) =
        runBlocking { runner.run(shell, listOf("-c", script), dir, mapOf("GREETING" to "hi")) }

    private fun failure(script: String, runner: CliRunner = CliRunner()) =
        assertThrows<FailureException> { run(script, runner) }.failure

    @Test
    fun `the output is what the program wrote to stdout, in its directory and environment`() {
        // ${'$'} puts a literal dollar into the raw string; pwd -P and toRealPath both resolve
        // symlinks, so the paths match even when the temp directory is reached through a link, and
        // the stderr noise is left out.
        assertEquals("hi ${dir.toRealPath()}", run("""echo noise >&2; printf '%s %s' "${'$'}GREETING" "${'$'}(pwd -P)""""))
    }

    @Test
    fun `an error exit, an overrun and a failed start are told apart`() {
        assertEquals(3, (failure("exit 3") as CliFailures.ExitedWithError).exitCode)
        // A 300 ms budget against a five-second sleep forces the timeout.
        assertTrue(failure("sleep 5", CliRunner(budget = 300.milliseconds)) is CliFailures.TimedOut)
        val missing = assertThrows<FailureException> {
            // A program path that does not exist fails at start, before any exit code exists.
            runBlocking { CliRunner().run(dir.resolve("missing"), emptyList(), dir, emptyMap()) }
        }
        assertTrue(missing.failure is CliFailures.StartFailed)
    }
}
