/*
 * Tests the pieces the managed-agent jobs rest on, mostly by calling the functions directly:
 * parsing installer output lines, mapping exit codes and result lines to failures, validating the
 * current.json pointer, building the bootstrap URL, ordering versions, matching tilde ranges, and
 * picking updates by channel. The update-channel test starts its own distribution and stops it in
 * a finally block. The last test drives ManagedAgentOperationManager on its own scope to show that
 * only one operation runs at a time and that its final status is kept.
 */
package com.welterex.neo.agent

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentUpdateAvailability
import com.welterex.neo.agent.maintenance.core.operation.ManagedAgentOperationManager
import com.welterex.neo.agent.maintenance.operation.AgentOperationStatus
import com.welterex.neo.failure.AgentInstallPhase
import com.welterex.neo.failure.Failure
import com.welterex.neo.failure.FailureException
import com.welterex.neo.failure.ManagedAgentFailures
import com.welterex.neo.frontend.agent.application.service.managedAgentDefinition
import com.welterex.neo.plugin.agent.managed.runtime.AgentInstallerEvent
import com.welterex.neo.plugin.agent.managed.runtime.InstallerPhase
import com.welterex.neo.plugin.agent.managed.runtime.InstallerResultStatus
import com.welterex.neo.plugin.agent.managed.runtime.ManagedAgentInstaller
import com.welterex.neo.plugin.agent.managed.runtime.ManagedAgentPresence
import com.welterex.neo.plugin.agent.managed.runtime.bootstrapUrl
import com.welterex.neo.plugin.agent.managed.runtime.installerEvent
import com.welterex.neo.plugin.agent.managed.runtime.managedAgentPresence
import com.welterex.neo.plugin.agent.managed.runtime.update.AgentVersion
import com.welterex.neo.plugin.agent.managed.runtime.update.TildeRange
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The rules the install, update and launch jobs rest on. */
class ManagedAgentRulesTest {
    @TempDir lateinit var home: Path

    @Test
    fun `installer lines parse into progress and results, unknown ones kept or dropped`() {
        // A known phase name maps to its AgentInstallPhase.
        assertEquals(AgentInstallerEvent.Progress(InstallerPhase.Known(AgentInstallPhase.NODE)), installerEvent("""{"type":"progress","phase":"node"}"""))
        // The bootstrap phase is the plug-in's own, never the installer's.
        assertEquals(AgentInstallerEvent.Progress(InstallerPhase.Unrecognized("bootstrap")), installerEvent("""{"type":"progress","phase":"bootstrap"}"""))
        // The error message is trimmed, so " broken " comes back as "broken".
        assertEquals(
            AgentInstallerEvent.Result(InstallerResultStatus.FAILED, InstallerPhase.Known(AgentInstallPhase.CHECK), "broken"),
            installerEvent("""{"type":"result","status":"failed","error":{"phase":"check","message":" broken "}}"""),
        )
        // Status matching is case-sensitive: "Installed" is kept as unrecognized, while lowercase
        // "installed" is known below.
        assertEquals(AgentInstallerEvent.UnrecognizedResult("Installed"), installerEvent("""{"type":"result","status":"Installed"}"""))
        // Lines that are not JSON, and JSON of any other type, parse to null and are dropped.
        assertNull(installerEvent("Downloading..."))
        assertNull(installerEvent("""{"type":"log"}"""))
    }

    @Test
    fun `exit codes and result lines map to failures`() {
        // The host is needed here only for its facade.
        AgentTestHost(home).use { host ->
            val installer = ManagedAgentInstaller(checkNotNull(managedAgentDefinition()), host.facade)
            // Asserts that interpret throws and returns the carried failure; a null line means the
            // installer printed no result event.
            fun failure(code: Int, line: String?) =
                assertThrows<FailureException> { installer.interpret(code, line?.let(::installerEvent), home) }.failure

            // Exit code 3 alone means busy, and a busy result line means busy even at exit code 0.
            assertTrue(failure(3, null) is ManagedAgentFailures.Busy)
            assertTrue(failure(0, """{"type":"result","status":"busy"}""") is ManagedAgentFailures.Busy)
            // An exit code that contradicts the result line, or exit 0 with no result line, gives
            // Failure.Unknown.
            assertTrue(failure(2, """{"type":"result","status":"installed"}""") is Failure.Unknown)
            assertTrue(failure(0, null) is Failure.Unknown)
            // Exit code 9 with no result line is put down to the bootstrap phase, and the exit
            // code is included in the message.
            assertEquals(
                ManagedAgentFailures.InstallFailed(AgentInstallPhase.BOOTSTRAP, "Agent installer could not prepare its runtime (exit code 9)"),
                failure(9, null),
            )
            // The installer's message follows a phase-specific prefix and ": ".
            assertEquals(
                ManagedAgentFailures.InstallFailed(AgentInstallPhase.INSTALL, "Agent packages could not be installed: disk full"),
                failure(1, """{"type":"result","status":"failed","error":{"phase":"install","message":"disk full"}}"""),
            )
            // An unknown error phase or an unknown status is reported as
            // UnrecognizedInstallerEvent rather than as a plain install failure.
            assertTrue(failure(1, """{"type":"result","status":"failed","error":{"phase":"teleport"}}""") is ManagedAgentFailures.UnrecognizedInstallerEvent)
            assertTrue(failure(0, """{"type":"result","status":"done"}""") is ManagedAgentFailures.UnrecognizedInstallerEvent)
            // A clean result still needs the pointer it promises.
            assertTrue(failure(0, """{"type":"result","status":"installed"}""") is ManagedAgentFailures.InvalidInstallation)
        }
    }

    @Test
    fun `the installation pointer must name a Node inside the root and every field`() {
        val root = home.toAbsolutePath()
        // The pointer lives at install/current.json under the root; the root is made absolute
        // first.
        val pointer = Files.createDirectories(root.resolve("install")).resolve("current.json")
        // With no pointer file the agent is Absent.
        assertEquals(ManagedAgentPresence.Absent, managedAgentPresence(root))

        Files.writeString(pointer, """{"node":"runtime/bin/node","cliVersion":"1.2.3","adapterVersion":"0.4.0"}""")
        val installed = (managedAgentPresence(root) as ManagedAgentPresence.Installed).installation
        // The launcher is install/launch.js under the root and is not taken from the file's
        // fields.
        assertEquals(root.resolve("install/launch.js"), installed.launcher)
        assertEquals("1.2.3", installed.cliVersion)

        // A node path escaping the root through .., a missing adapterVersion, an empty file and
        // truncated JSON each give Unreadable, not Absent.
        for (broken in listOf("""{"node":"../bin/node","cliVersion":"1","adapterVersion":"1"}""", """{"node":"n","cliVersion":"1"}""", "", "{")) {
            Files.writeString(pointer, broken)
            assertTrue(managedAgentPresence(root) is ManagedAgentPresence.Unreadable, broken)
        }
    }

    @Test
    fun `the bootstrap script is fetched over HTTPS only`() {
        // The script name is resolved against the base, so the trailing slash keeps the dist
        // segment in the result.
        assertEquals(URI("https://host/dist/install.sh"), bootstrapUrl(URI("https://host/dist/"), "install.sh"))
        // Plain http, and an https URI without an authority, are both refused with
        // InvalidInstallation.
        for (base in listOf("http://host/dist", "https:dist")) {
            val failure = assertThrows<FailureException> { bootstrapUrl(URI(base), "install.sh") }.failure
            assertTrue(failure is ManagedAgentFailures.InvalidInstallation, base)
        }
    }

    @Test
    fun `versions order by core then prerelease, and a tilde range stops below the next minor`() {
        // The list is in ascending order, and sorting it reversed must restore it: numeric parts
        // compare as numbers (beta.2 before beta.10, 1.2.10 before 1.10.0), and a prerelease sorts
        // below its release.
        val ordered = listOf("1.2.3-alpha", "1.2.3-alpha.1", "1.2.3-beta.2", "1.2.3-beta.10", "1.2.3", "1.2.10", "1.10.0")
        assertEquals(ordered, ordered.reversed().sortedBy { AgentVersion.parse(it)!! })
        // Build metadata after + is ignored when comparing.
        assertEquals(AgentVersion.parse("1.2.3"), AgentVersion.parse("1.2.3+build.7"))
        // Two or four parts, an empty prerelease and a non-numeric part are all rejected.
        listOf("1.2", "1.2.3-", "1.a.3", "1.2.3.4").forEach { assertNull(AgentVersion.parse(it), it) }

        // ~1.4.2 allows 1.4.2 up to but not including 1.5.0.
        val range = TildeRange.parse("~1.4.2")!!
        assertTrue(range.allows(AgentVersion.parse("1.4.9")!!, includePrerelease = false))
        assertFalse(range.allows(AgentVersion.parse("1.5.0")!!, includePrerelease = false))
        assertFalse(range.allows(AgentVersion.parse("1.4.1")!!, includePrerelease = false))
        // A prerelease inside the range passes only when includePrerelease is true.
        assertFalse(range.allows(AgentVersion.parse("1.4.3-rc.1")!!, includePrerelease = false))
        assertTrue(range.allows(AgentVersion.parse("1.4.3-rc.1")!!, includePrerelease = true))
        // Only tilde ranges parse; a caret range gives null.
        assertNull(TildeRange.parse("^1.4.2"))
    }

    @Test
    fun `the update check follows the stored channel and the adapter's CLI range`() = runBlocking {
        val distribution = startDistribution()
        try {
            AgentTestHost(home).use { host ->
                val cli = checkNotNull(managedAgentDefinition()).packages.cli
                host.useCases.install()!!.await()
                // 1.1.0 goes to the latest tag and a prerelease goes to the dogfood tag.
                distribution.publish(cli, "latest", "1.1.0")
                distribution.publish(cli, "dogfood", "1.0.5-beta.1")
                val installed = AgentInstallation.Installed("1.0.0")
                // 1.1.0 is outside the adapter's ~1.0.0; stable ignores the dogfood tag.
                assertEquals(AgentUpdateAvailability.Current, host.lifecycle.checkForUpdate(installed))

                // The channel is read from agent/settings.json under the install root.
                Files.writeString(host.installRoot.resolve("agent/settings.json"), """{"updateChannel":"dogfood"}""")
                // On the dogfood channel, 1.0.5-beta.1 lies within ~1.0.0 as a prerelease and is
                // offered.
                assertEquals(AgentUpdateAvailability.Available("1.0.0", "1.0.5-beta.1"), host.lifecycle.checkForUpdate(installed))

                // An installed version that does not parse gives Unknown with
                // UpdateCheckUnavailable instead of throwing.
                val unreadable = host.lifecycle.checkForUpdate(AgentInstallation.Installed("next"))
                assertTrue((unreadable as AgentUpdateAvailability.Unknown).failure is ManagedAgentFailures.UpdateCheckUnavailable)
            }
        } finally {
            stopDistribution(distribution)
        }
    }

    @Test
    fun `one operation runs at a time and its failure is kept in the status`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val manager = ManagedAgentOperationManager(scope)
        val gate = CompletableDeferred<Unit>()
        // The body suspends on the gate, so the install is still running when the update is tried.
        val first = manager.install(MutableStateFlow(null)) { gate.await(); throw IllegalStateException("no disk") }!!

        // While one operation runs, another is refused with null and its body never runs.
        assertNull(manager.update(MutableStateFlow(null)) { error("not started") })
        gate.complete(Unit)
        val failed = first.await() as AgentOperationStatus.Failed
        // A plain exception becomes Failure.Unknown carrying its message, and that Failed status
        // stays as the manager's status afterwards.
        assertEquals(Failure.Unknown("no disk"), failed.failure)
        assertEquals(failed, manager.status.value)

        // A retry is refused once another operation has ended since the failure it retries.
        manager.update(MutableStateFlow(null)) { throw FailureException(ManagedAgentFailures.Cancelled("stop")) }!!.await()
        // A FailureException carrying Cancelled ends the operation as Cancelled rather than
        // Failed.
        assertTrue(manager.status.value is AgentOperationStatus.Cancelled)
        // installIfLast refuses because the current status is no longer the failure it was given.
        assertNull(manager.installIfLast(failed, MutableStateFlow(null)) { AgentInstallation.Installed("1") })
        scope.cancel()
    }
}
