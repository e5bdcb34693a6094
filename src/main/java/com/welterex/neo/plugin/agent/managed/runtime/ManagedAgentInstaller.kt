/*
 * Installs or updates a managed agent by running an external installer process and turning its
 * exit code and JSON output lines into an installation or a FailureException. Both public entry
 * points go through run, which holds a companion-level Mutex, hands the work to a platform
 * background task and runs execute on the IO dispatcher. execute either reruns the existing
 * installation's launcher or downloads a bootstrap script over HTTPS into a temporary file, then
 * starts the process. runProcess waits for it while polling for cancellation, drains its output on
 * two threads and passes the exit code and last result event to interpret. Progress text is also
 * mirrored into a companion StateFlow shared by every instance, which execute clears when it ends.
 */
package com.welterex.neo.plugin.agent.managed.runtime

import com.welterex.neo.failure.AgentInstallPhase
import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.ManagedAgentFailures
import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.plugin.agent.managed.definition.ManagedAgentDefinition
import java.io.IOException
import java.io.OutputStream
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * outputTimeout bounds how long runProcess waits for the output readers after the process exits,
 * and terminationTimeout bounds how long terminate waits for killed processes to exit; both
 * default to the companion constants.
 */
internal class ManagedAgentInstaller(
    private val definition: ManagedAgentDefinition,
    private val facade: PlatformFacade,
    private val outputTimeout: Duration = OUTPUT_TIMEOUT,
    private val terminationTimeout: Duration = TERMINATION_TIMEOUT,
) {
    /**
     * With updateExisting false an existing installation is returned as is, without starting any
     * process, and the status is dropped.
     */
    suspend fun install(): ManagedAgentInstallation = run(updateExisting = false).first

    suspend fun update(): com.welterex.neo.agent.maintenance.AgentUpdateOutcome {
        // The installed agent is read before the installer runs so Updated can report the old
        // version; if nothing was installed, the old version falls back to the new one.
        val before = managedAgentRoot(facade.environment, definition.installationDirectory)
            .let(::installedAgent)
        val updated = run(updateExisting = true)
        // With updateExisting true, execute never short-circuits, so UP_TO_DATE here can only come
        // from the installer's own result event.
        return if (updated.second == InstallerResultStatus.UP_TO_DATE) {
            com.welterex.neo.agent.maintenance.AgentUpdateOutcome.AlreadyCurrent(updated.first.cliVersion)
        } else {
            com.welterex.neo.agent.maintenance.AgentUpdateOutcome.Updated(
                before?.cliVersion ?: updated.first.cliVersion,
                updated.first.cliVersion,
            )
        }
    }

    private suspend fun run(
        updateExisting: Boolean,
    ): Pair<ManagedAgentInstallation, InstallerResultStatus> = operation.withLock {
        facade.backgroundTasks.run(definition.displayName) {
            val task = this
            withContext(Dispatchers.IO) { execute(task, updateExisting) }
        }
    }

    private suspend fun execute(
        task: com.welterex.neo.platform.facade.progress.BackgroundTask,
        updateExisting: Boolean,
    ): Pair<ManagedAgentInstallation, InstallerResultStatus> {
        val root = managedAgentRoot(facade.environment, definition.installationDirectory)
        // An unreadable installation aborts with its failure rather than being treated as absent
        // and reinstalled over.
        val existing = when (val presence = managedAgentPresence(root)) {
            is ManagedAgentPresence.Installed -> presence.installation
            ManagedAgentPresence.Absent -> null
            is ManagedAgentPresence.Unreadable -> throw FailureException(presence.failure)
        }
        if (existing != null && !updateExisting) {
            return existing to InstallerResultStatus.UP_TO_DATE
        }

        var script: Path? = null
        // The wrapper below writes to the shared progress flow only while this flag is true. The
        // finally block clears the flag and the flow under the same lock, so a late report from an
        // output reader thread cannot put stale text back after the operation has ended.
        val progressOwned = AtomicBoolean(true)
        val operationStarted = TimeSource.Monotonic.markNow()
        var outcomeLogged = false
        logger.info { "Managed agent ${if (existing == null) "install" else "update"} started: ${definition.displayName}" }
        // Every BackgroundTask member is delegated to the real task except report, which also
        // records the message for currentProgress.
        val ownedTask = object : com.welterex.neo.platform.facade.progress.BackgroundTask by task {
            override fun report(message: String, fraction: Double?) {
                synchronized(progress) {
                    if (progressOwned.get()) {
                        progress.value = message
                    }
                }
                task.report(message, fraction)
            }
        }

        publish(AgentInstallPhase.BOOTSTRAP, ownedTask)
        try {
            val command = if (existing != null) {
                // Updates rerun the installed launcher with the installed Node binary instead of
                // downloading the bootstrap script again.
                listOf(existing.node.toString(), existing.launcher.toString(), "install", "--json")
            } else {
                val downloadStarted = TimeSource.Monotonic.markNow()
                // script is assigned before anything else can fail, so the finally block can
                // delete the temporary file on every exit path.
                script = downloadedStarter(ownedTask)
                logger.info { "Managed agent bootstrap downloaded in ${downloadStarted.elapsedNow()}" }
                starterCommand(requireNotNull(script))
            }
            val process = ProcessBuilder(command).apply {
                // Inherited NODE_OPTIONS is removed under any letter case before the managed
                // environment is added, so it does not reach the child process unless
                // managedNodeEnvironment sets it again.
                environment().keys.removeIf { it.equals("NODE_OPTIONS", ignoreCase = true) }
                environment().putAll(managedNodeEnvironment(facade.environment.processEnvironment()))
            }.start()
            return runProcess(process, ownedTask, root).also {
                outcomeLogged = true
                logger.info {
                    "Managed agent ${if (existing == null) "install" else "update"} finished in " +
                        "${operationStarted.elapsedNow()}: ${it.second}"
                }
            }
        } catch (failure: IOException) {
            // Any IOException in the try block, including temporary file creation and process
            // start, is reported as a BOOTSTRAP failure with the original exception as cause.
            throw FailureException(
                ManagedAgentFailures.InstallFailed(AgentInstallPhase.BOOTSTRAP, "Agent installer could not start"),
                failure,
            )
        } finally {
            // outcomeLogged is set only when runProcess returns, so failures, cancellations and
            // rejected results all log this line.
            if (!outcomeLogged) {
                logger.info {
                    "Managed agent ${if (existing == null) "install" else "update"} stopped after " +
                        "${operationStarted.elapsedNow()} without a result"
                }
            }
            synchronized(progress) {
                progressOwned.set(false)
                progress.value = null
            }
            // script stays null on the update path, so nothing is deleted there.
            script?.let(Files::deleteIfExists)
        }
    }

    private suspend fun downloadedStarter(
        task: com.welterex.neo.platform.facade.progress.BackgroundTask,
    ): Path {
        val windows = facade.environment.isWindows
        val extension = if (windows) ".ps1" else ".sh"
        val url = bootstrapUrl(definition.bootstrapUrl, "install$extension")
        val request = HttpRequest.newBuilder(url)
            .timeout(BOOTSTRAP_TIMEOUT.toJavaDuration())
            .GET()
            .build()
        // The response is polled instead of awaited with a blocking get, so a cancelled task or
        // coroutine is noticed within CANCEL_POLL (100 ms) even while the download is still
        // running.
        task.checkCancellation()
        val pendingResponse = bootstrapClient().sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
        val response = try {
            while (!pendingResponse.isDone) {
                task.checkCancellation()
                delay(CANCEL_POLL)
            }
            pendingResponse.get()
        } catch (failure: ExecutionException) {
            throw FailureException(
                ManagedAgentFailures.InstallFailed(AgentInstallPhase.BOOTSTRAP, "Bootstrap download failed"),
                failure.cause,
            )
        } finally {
            // Cancelling in finally abandons a request left running when cancellation is thrown;
            // on a future that has already completed it has no effect.
            pendingResponse.cancel(true)
        }
        // The scheme is checked on the response URI, the address after redirects, so an initial
        // http URL fails here even when the request succeeds.
        if (response.uri().scheme != "https") {
            invalidBootstrap("Bootstrap URL must use HTTPS")
        }
        if (response.statusCode() !in 200..299) {
            invalidBootstrap("Bootstrap download returned HTTP ${response.statusCode()}")
        }
        // The whole body is already in memory when this runs; the check only rejects scripts over
        // 1,048,576 bytes before they are written to disk.
        if (response.body().size > MAX_BOOTSTRAP_BYTES) {
            invalidBootstrap("Bootstrap script is too large")
        }
        // The temporary file keeps the platform extension, .ps1 or .sh, so it matches the
        // interpreter chosen in starterCommand.
        return Files.createTempFile("managed-agent-install-", extension).also { path ->
            Files.write(path, response.body())
        }
    }

    /**
     * A new client is built for each download, using the platform proxy selector, a 15-second
     * connect timeout and normal redirect handling.
     */
    private fun bootstrapClient(): HttpClient = HttpClient.newBuilder()
        .proxy(facade.environment.proxySelector)
        .connectTimeout(BOOTSTRAP_CONNECT_TIMEOUT.toJavaDuration())
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    private fun invalidBootstrap(message: String): Nothing =
        throw FailureException(ManagedAgentFailures.InvalidInstallation(message))

    private fun starterCommand(script: Path): List<String> =
        if (facade.environment.isWindows) {
            // PowerShell runs the script file without a profile or prompts, with the execution
            // policy bypassed for this process only, and the definition's channel is passed
            // through as on the sh path.
            listOf(
                "powershell.exe", "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass",
                "-File", script.toString(), "-Json", "-Channel", definition.channel.argument,
            )
        } else {
            listOf("/bin/sh", script.toString(), "--json", "--channel", definition.channel.argument)
        }

    internal suspend fun runProcess(
        process: Process,
        task: com.welterex.neo.platform.facade.progress.BackgroundTask,
        root: Path,
    ): Pair<ManagedAgentInstallation, InstallerResultStatus> {
        val children = linkedSetOf<ProcessHandle>()
        // Two threads drain stdout and stderr at the same time so a full pipe cannot block the
        // installer; they are daemons so a stuck read does not keep the JVM alive.
        val readers = Executors.newFixedThreadPool(2) { runnable ->
            Thread(runnable, "managed-agent-install-output").apply { isDaemon = true }
        }
        val stderr = readers.submit<Long> {
            // stderr is discarded and only its byte count is returned, so the installer's
            // diagnostics never reach the result.
            process.errorStream.use { it.transferTo(OutputStream.nullOutputStream()) }
        }
        val stdout = readers.submit<AgentInstallerEvent?> { readEvents(process, task) }
        var disposeChildProcesses = true
        try {
            // Remember every descendant seen while waiting so they can be killed if the installer is abandoned.
            while (true) {
                children += process.toHandle().descendants().toList()
                // Waiting in 200 ms slices lets the loop record new descendants and check
                // cancellation between waits, and the short delay gives the coroutine a suspension
                // point.
                val exited = process.waitFor(200L, TimeUnit.MILLISECONDS)
                task.checkCancellation()
                if (exited) break
                delay(50L)
            }
            // Output readers get outputTimeout after the exit, because descendants that inherited
            // the pipes can keep them open after the parent has ended.
            val event = readBounded(stdout)
            readBounded(stderr)
            // Cleanup of child processes is skipped only once the installer has exited normally;
            // timeouts, cancellation and errors before this line all lead to termination in
            // finally.
            disposeChildProcesses = false
            return interpret(process.exitValue(), event, root)
        } finally {
            if (disposeChildProcesses) {
                children += process.toHandle().descendants().toList()
                terminate(process.toHandle(), children)
            }
            // Closing the pipes and then cancelling the futures with shutdownNow unblocks reader
            // threads that are still waiting on the streams.
            process.inputStream.close()
            process.errorStream.close()
            process.outputStream.close()
            stdout.cancel(true)
            stderr.cancel(true)
            readers.shutdownNow()
        }
    }

    /**
     * A reader that is still running after outputTimeout becomes a BOOTSTRAP install failure, and
     * a reader that threw becomes an Unknown failure carrying the reader's exception.
     */
    private fun <T> readBounded(reader: Future<T>): T = try {
        reader.get(outputTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
    } catch (failure: TimeoutException) {
        throw FailureException(
            ManagedAgentFailures.InstallFailed(AgentInstallPhase.BOOTSTRAP, "Agent installer output did not finish"),
            failure,
        )
    } catch (failure: ExecutionException) {
        throw FailureException(
            Failure.Unknown("Agent installer output could not be read"),
            failure.cause,
        )
    }

    private fun terminate(parent: ProcessHandle, children: Set<ProcessHandle>) {
        // Descendants are listed again so processes started after the last poll are also killed.
        // The parent is added after the liveness filter, so it is always included.
        val discoveredDuringTermination = parent.descendants().toList()
        val affectedProcesses = (children + discoveredDuringTermination)
            .filter(ProcessHandle::isAlive) + parent
        affectedProcesses.forEach(ProcessHandle::destroyForcibly)
        try {
            // Timeouts and exit failures are ignored, so termination never throws; an interrupt
            // only restores the thread's interrupt flag.
            CompletableFuture.allOf(*affectedProcesses.map(ProcessHandle::onExit).toTypedArray())
                .get(terminationTimeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)
        } catch (timeout: TimeoutException) {
            Unit
        } catch (interrupted: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (failure: ExecutionException) {
            Unit
        }
    }

    private fun readEvents(
        process: Process,
        task: com.welterex.neo.platform.facade.progress.BackgroundTask,
    ): AgentInstallerEvent? {
        // Only the last Result or UnrecognizedResult line is kept. Progress with an unrecognized
        // phase and lines that installerEvent maps to null are skipped.
        var result: AgentInstallerEvent? = null
        var phaseStarted = TimeSource.Monotonic.markNow()
        var activePhase: AgentInstallPhase? = null
        process.inputStream.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                when (val event = installerEvent(line)) {
                    is AgentInstallerEvent.Progress -> {
                        val known = event.phase as? InstallerPhase.Known
                        if (known != null) {
                            // A phase's duration is logged when a different known phase arrives,
                            // and once more after the stream ends for the phase still active.
                            if (known.phase != activePhase) {
                                activePhase?.let { phase ->
                                    logger.info {
                                        "Managed agent phase $phase took ${phaseStarted.elapsedNow()}"
                                    }
                                }
                                activePhase = known.phase
                                phaseStarted = TimeSource.Monotonic.markNow()
                                logger.info { "Managed agent phase ${known.phase} started" }
                            }
                            // Progress is published for every known event, not just on phase
                            // changes.
                            publish(known.phase, task)
                        }
                    }
                    is AgentInstallerEvent.Result -> result = event
                    is AgentInstallerEvent.UnrecognizedResult -> result = event
                    null -> Unit
                }
            }
        }
        activePhase?.let { phase ->
            logger.info {
                "Managed agent phase $phase took ${phaseStarted.elapsedNow()}"
            }
        }
        return result
    }

    /**
     * A cancelled task becomes a Cancelled failure, while a cancelled coroutine becomes a
     * CancellationException, so the two cases reach callers in different forms.
     */
    private suspend fun com.welterex.neo.platform.facade.progress.BackgroundTask.checkCancellation() {
        if (isCancelled) throw FailureException(ManagedAgentFailures.Cancelled("Agent installation cancelled"))
        if (!currentCoroutineContext().isActive) throw CancellationException("Agent installation cancelled")
    }

    /**
     * Checks run in a fixed order. Exit code 3 reports Busy even when a success event was printed,
     * exit code 0 without a result is Unknown, and exit code 1 without a result gives a BOOTSTRAP
     * failure ending in "(exit code 1)". Any nonzero exit with a result, or exit 0 with FAILED, is
     * reported through failedIn.
     */
    internal fun interpret(
        code: Int,
        event: AgentInstallerEvent?,
        root: Path,
    ): Pair<ManagedAgentInstallation, InstallerResultStatus> {
        if (event is AgentInstallerEvent.UnrecognizedResult) {
            throw FailureException(
                ManagedAgentFailures.UnrecognizedInstallerEvent(
                    "Agent installer reported status '${event.wire}'",
                ),
            )
        }
        val result = event as? AgentInstallerEvent.Result
        if (code == INSTALLER_BUSY || result?.status == InstallerResultStatus.BUSY) {
            throw FailureException(ManagedAgentFailures.Busy("Another agent installation is running"))
        }
        if (code == INSTALLER_USAGE_ERROR || (result == null && code == INSTALLER_SUCCESS)) {
            throw FailureException(Failure.Unknown("Agent installer did not return a valid result"))
        }
        if (result == null) {
            throw FailureException(ManagedAgentFailures.InstallFailed(
                AgentInstallPhase.BOOTSTRAP,
                "${AgentInstallPhase.BOOTSTRAP.failureDetail()} (exit code $code)",
            ))
        }
        if (code != INSTALLER_SUCCESS || result.status == InstallerResultStatus.FAILED) {
            throw FailureException(failedIn(result.phase, result.message))
        }
        // Success still requires a readable installation under root; requireInstalledAgent decides
        // what happens if it is missing.
        return requireInstalledAgent(root) to result.status
    }

    /**
     * A known phase joins its detail and the installer message with ": " and drops the message
     * when it is null. An unrecognized phase becomes an unrecognized event, and a missing phase
     * falls back to BOOTSTRAP.
     */
    private fun failedIn(phase: InstallerPhase?, detail: String?): ManagedAgentFailures =
        when (phase) {
            is InstallerPhase.Known -> ManagedAgentFailures.InstallFailed(
                phase.phase,
                listOfNotNull(phase.phase.failureDetail(), detail).joinToString(": "),
            )
            is InstallerPhase.Unrecognized -> ManagedAgentFailures.UnrecognizedInstallerEvent(
                "Agent installer failed in phase '${phase.wire}'",
            )
            null -> ManagedAgentFailures.InstallFailed(
                AgentInstallPhase.BOOTSTRAP,
                AgentInstallPhase.BOOTSTRAP.failureDetail(),
            )
        }

    private fun publish(
        phase: AgentInstallPhase,
        task: com.welterex.neo.platform.facade.progress.BackgroundTask,
    ) {
        // The label is built from the phase and the agent's display name, and the fraction comes
        // from the phase.
        task.report(phase.label(definition.displayName), phase.fraction)
    }

    companion object {
        private const val INSTALLER_SUCCESS = 0
        private const val INSTALLER_USAGE_ERROR = 2
        private const val INSTALLER_BUSY = 3
        private val CANCEL_POLL = 100.milliseconds
        private val OUTPUT_TIMEOUT = 5.seconds
        private val TERMINATION_TIMEOUT = 3.seconds
        private val BOOTSTRAP_CONNECT_TIMEOUT = 15.seconds
        private val BOOTSTRAP_TIMEOUT = 60.seconds
        private const val MAX_BOOTSTRAP_BYTES = 1024 * 1024
        /**
         * operation and progress are shared by every installer instance in the process.
         */
        private val operation = Mutex()

        private val progress = MutableStateFlow<String?>(null)
        /**
         * currentProgress is a read-only view of progress; it holds null whenever no execute call
         * is running.
         */
        internal val currentProgress: StateFlow<String?> = progress
    }
}
