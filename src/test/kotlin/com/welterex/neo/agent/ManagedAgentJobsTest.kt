/*
 * Runs the managed agent's install, update, cancel and launch end to end through the agent use
 * cases, against a distribution started fresh for each test. Each test gets a new temp home and
 * host, so every test begins with nothing installed. The tests read installer progress from
 * host.reports and the operation's state from host.operations.status, and they confirm the result
 * through lifecycle.inspect or the registry.
 */
package com.welterex.neo.agent

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentUpdateAvailability
import com.welterex.neo.agent.maintenance.AgentUpdateOutcome
import com.welterex.neo.agent.maintenance.operation.AgentOperationKind
import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus
import com.welterex.neo.failure.ManagedAgentFailures
import com.welterex.neo.frontend.agent.application.service.managedAgentDefinition
import com.welterex.neo.plugin.backend.registry.BackendCatalog
import com.welterex.neo.plugin.backend.registry.BackendSessionRequest
import com.welterex.neo.plugin.engine.api.backend.BackendEventSink
import com.welterex.neo.plugin.engine.api.backend.EngineHost
import com.welterex.neo.plugin.engine.api.model.BackendEvent
import com.welterex.neo.plugin.engine.api.model.Prompt
import com.welterex.neo.plugin.engine.api.model.PromptSegment
import com.welterex.neo.plugin.backend.registry.BackendReadiness
import com.welterex.neo.stubs.servers.AgentDistribution
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The managed agent's install, update and launch jobs against the stand-in distribution. */
class ManagedAgentJobsTest {
    /**
     * A new directory for each test, so no install carries over from one test to the next.
     */
    @TempDir lateinit var home: Path
    private lateinit var distribution: AgentDistribution
    private lateinit var host: AgentTestHost

    @BeforeEach
    fun start() {
        // The distribution starts before the host so that its system properties are set before the
        // host's services are built.
        distribution = startDistribution()
        host = AgentTestHost(home)
    }

    @AfterEach
    fun stop() {
        // The host is closed first, cancelling any running operation, before the servers it talks
        // to are stopped.
        host.close()
        stopDistribution(distribution)
    }

    @Test
    fun `inspect sees no agent, install reports every phase, installs and configures it`() = runBlocking {
        assertEquals(AgentInstallation.NotInstalled, host.refresh().managed)

        // The !! asserts that an operation was actually started.
        val done = host.useCases.install()!!.await()

        assertEquals(AgentInstallation.Installed("1.0.0"), (done as AgentOperationStatus.Installed).installation)
        // The exact eight progress texts, in order, as reported to the background task.
        assertEquals(
            listOf("Preparing Neo", "Waiting for installer", "Checking agent versions", "Preparing Node runtime",
                "Installing Neo", "Checking installation", "Activating installation", "Finishing installation"),
            host.reports,
        )
        assertEquals(AgentInstallation.Installed("1.0.0"), host.lifecycle.inspect())
        // The installed agent is added to backends.json and the registry lists it as ready.
        val managed = (host.registry.catalog.value as BackendCatalog.Available).descriptors.single { it.id == host.catalog.managed.id }
        assertEquals(BackendReadiness.READY, managed.readiness)
    }

    @Test
    fun `a second install answers up to date without running the installer`() = runBlocking {
        host.useCases.install()!!.await()
        // Cleared so that only reports from the second install are counted.
        host.reports.clear()

        val again = host.useCases.install()!!.await()

        assertEquals(AgentInstallation.Installed("1.0.0"), (again as AgentOperationStatus.Installed).installation)
        // No reports at all shows that the installer's background task never ran the second time.
        assertEquals(emptyList<String>(), host.reports)
    }

    @Test
    fun `an installer that reports busy is retried once after the delay`() = runBlocking {
        // An install.lock directory under the install root is what makes the installer answer busy
        // here.
        val lock = Files.createDirectories(host.installRoot.resolve("install.lock"))
        // Runs on IO so this coroutine can keep polling and remove the lock; the two-second retry
        // delay leaves time for that.
        val install = async(Dispatchers.IO) { host.useCases.installIfMissing(busyRetryDelay = 2.seconds) }
        // Between the two attempts the status shows the first attempt as Failed with a Busy
        // failure.
        awaitUntil("the busy answer") {
            (host.operations.status.value as? AgentOperationStatus.Failed)?.failure is ManagedAgentFailures.Busy
        }
        // Removing the lock lets the retry succeed.
        Files.delete(lock)

        install.await()

        assertInstanceOf(AgentOperationStatus.Installed::class.java, host.operations.status.value)
        assertEquals(AgentInstallation.Installed("1.0.0"), host.lifecycle.inspect())
    }

    @Test
    fun `cancel stops a running install`() = runBlocking {
        // With the lock held, the installer stays in its waiting phase until it is cancelled.
        Files.createDirectories(host.installRoot.resolve("install.lock"))
        val install = host.useCases.install()!!
        // Waits for that progress text so the cancel below reaches an install that is running.
        awaitUntil("the installer waiting for its lock") {
            (host.operations.status.value as? AgentOperationStatus.Running)?.progress == "Waiting for installer"
        }

        host.operations.cancel()

        assertInstanceOf(AgentOperationStatus.Cancelled::class.java, install.await())
        // A cancelled install leaves nothing installed, and the final status records that it was
        // an INSTALL.
        assertEquals(AgentInstallation.NotInstalled, host.lifecycle.inspect())
        assertEquals(AgentOperationKind.INSTALL, (host.operations.status.value as AgentOperationStatus.Cancelled).kind)
    }

    @Test
    fun `the update check sees a newer release and update installs it`() = runBlocking {
        host.useCases.install()!!.await()
        // Before 1.0.1 is published, the check finds the installed 1.0.0 current.
        assertEquals(AgentUpdateAvailability.Current, host.refresh().update)
        val cli = checkNotNull(managedAgentDefinition()).packages.cli
        distribution.publish(cli, "latest", "1.0.1")

        assertEquals(AgentUpdateAvailability.Available("1.0.0", "1.0.1"), host.refresh().update)
        val updated = host.useCases.update()!!.await()

        assertEquals(AgentUpdateOutcome.Updated("1.0.0", "1.0.1"), (updated as AgentOperationStatus.Updated).outcome)
        assertEquals(AgentInstallation.Installed("1.0.1"), host.lifecycle.inspect())
        // A second update finds 1.0.1 already current.
        assertEquals(AgentUpdateOutcome.AlreadyCurrent("1.0.1"), host.lifecycle.update())
    }

    @Test
    fun `the installed agent launches through the registry and answers a prompt`() = runBlocking {
        host.useCases.install()!!.await()
        val events = CopyOnWriteArrayList<BackendEvent>()
        // Opens a new session in the test home through the registry, which launches the installed
        // agent; the EngineHost overrides nothing.
        val session = host.registry.openSession(host.catalog.managed.id, object : EngineHost {}, BackendSessionRequest.New(home))
        session.attach(object : BackendEventSink {
            override fun emit(event: BackendEvent) { events += event }
            override fun complete() = Unit
        })

        session.prompt(Prompt(listOf(PromptSegment.Text("count these words please"))))
        // Allows 30 seconds here, twice the default, because this waits for the agent to start and
        // finish a full turn.
        awaitUntil("the end of the turn", seconds = 30) { events.any { it is BackendEvent.TurnFinished } }

        val answer = events.filterIsInstance<BackendEvent.AssistantMessageChunk>().joinToString("") { it.text }
        // The prompt has four words; the whole joined answer is the assertion message when the
        // check fails.
        assertTrue(answer.contains("4"), answer)
        host.registry.dispose()
    }
}
