/*
 * Checks the mapping from AgentListState to agent cards without a controller. Each test builds a
 * state with copy, passes one AgentAvailability to agentCards, and reads the details of the single
 * resulting card. The managed test walks through checking, not installed, a running install, and
 * an installed version with an update. The vendor test covers a detected CLI, configuration, a
 * missing CLI and an unreadable version. AgentTestHost supplies the catalog and is closed by use
 * when each test ends.
 */
package com.welterex.neo.frontend.agent.presentation.mapper

import com.welterex.neo.agent.AgentTestHost
import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentUpdateAvailability
import com.welterex.neo.agent.maintenance.core.AgentOrigin
import com.welterex.neo.agent.maintenance.operation.AgentOperationKind
import com.welterex.neo.failure.AgentConfigFailures
import com.welterex.neo.frontend.agent.domain.model.AgentAvailability
import com.welterex.neo.frontend.agent.presentation.state.AgentActionResult
import com.welterex.neo.frontend.agent.presentation.state.AgentDetailsUiState
import com.welterex.neo.frontend.agent.presentation.state.AgentInstallState
import com.welterex.neo.frontend.agent.presentation.state.AgentListState
import com.welterex.neo.frontend.agent.presentation.state.AgentRowAction
import com.welterex.neo.frontend.agent.presentation.state.ManagedInstallationStatus
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The rules the agents panel's rows rest on: install state and offered actions of the managed and vendor agents. */
class AgentsPanelRulesTest {
    /**
     * JUnit creates a fresh temporary directory for each test and hands it to AgentTestHost as its
     * home.
     */
    @TempDir lateinit var home: Path

    @Test
    fun `managed row - checking, install offered, busy shows cancel, installed with an update`() = AgentTestHost(home).use { host ->
        val managed = host.catalog.managed
        val base = AgentListState(managed = managed, vendors = host.catalog.vendors)
        // Maps one managed availability through agentCards and casts the single card to managed
        // details. configured defaults to true, so CONFIGURE stays out unless a test passes false.
        fun row(state: AgentListState, installed: Boolean = false, configured: Boolean = true) =
            state.agentCards(listOf(AgentAvailability(managed.id, managed.name, AgentOrigin.MANAGED, configured, installed)))
                .single().details as AgentDetailsUiState.Managed

        // While managedInstallation is unset, the row is CHECKING and offers no actions.
        assertEquals(AgentInstallState.CHECKING, row(base).install)
        assertEquals(emptyList<AgentRowAction>(), row(base).actions)
        val missing = base.copy(managedInstallation = ManagedInstallationStatus.Checked(AgentInstallation.NotInstalled))
        assertEquals(AgentInstallState.NOT_INSTALLED, row(missing).install)
        assertEquals(listOf(AgentRowAction.INSTALL), row(missing).actions)

        // A running operation outranks the checked installation. Even for an install, the row
        // shows UPDATING, offers only CANCEL and carries the progress text.
        val busy = missing.copy(runningOperation = AgentOperationKind.INSTALL, progress = "Waiting for installer")
        assertEquals(AgentInstallState.UPDATING, row(busy).install)
        assertEquals(listOf(AgentRowAction.CANCEL), row(busy).actions)
        assertEquals("Waiting for installer", row(busy).progress)

        // Installed 1.0.0 with 1.0.1 available offers UPDATE and flags the row as recommended.
        val installed = base.copy(
            managedInstallation = ManagedInstallationStatus.Checked(AgentInstallation.Installed("1.0.0")),
            updateAvailability = AgentUpdateAvailability.Available("1.0.0", "1.0.1"),
            feedback = AgentActionResult.Ready("1.0.0"),
        )
        val ready = row(installed, installed = true)
        assertEquals(AgentInstallState.INSTALLED, ready.install)
        assertEquals("1.0.0", ready.version)
        assertEquals(listOf(AgentRowAction.UPDATE), ready.actions)
        assertTrue(ready.updateAvailable && ready.recommended)
        // When the managed agent is not configured, CONFIGURE is listed before UPDATE.
        assertEquals(listOf(AgentRowAction.CONFIGURE, AgentRowAction.UPDATE), row(installed, installed = true, configured = false).actions)
        // While an UPDATE runs, updateAvailable is false even though availability still names
        // 1.0.1.
        assertEquals(false, row(installed.copy(runningOperation = AgentOperationKind.UPDATE), installed = true).updateAvailable)
    }

    @Test
    fun `vendor rows - found but not added offers add, missing CLI, unreadable version is a failed result`() = AgentTestHost(home).use { host ->
        val vendor = host.catalog.vendors.first { it.maintenance != null }
        // Unlike the managed helper, configured defaults to false here.
        fun row(state: AgentListState, installed: Boolean, configured: Boolean = false) =
            state.agentCards(listOf(AgentAvailability(vendor.id, vendor.name, AgentOrigin.VENDOR, configured, installed)))
                .single().details as AgentDetailsUiState.Vendor
        val base = AgentListState(managed = host.catalog.managed, vendors = host.catalog.vendors)

        // With no entry in cliVersions, the vendor row is CHECKING too.
        assertEquals(AgentInstallState.CHECKING, row(base, installed = false).install)
        // A detected CLI that is not configured shows NOT_CONFIGURED with its version and offers
        // only CONFIGURE.
        val found = row(base.copy(cliVersions = mapOf(vendor.id to AgentInstallation.Installed("2.3.4"))), installed = true)
        assertEquals(AgentInstallState.NOT_CONFIGURED, found.install)
        assertEquals("2.3.4", found.version)
        assertEquals(listOf(AgentRowAction.CONFIGURE), found.actions)
        // Installed and configured together give INSTALLED even with no detected version.
        assertEquals(AgentInstallState.INSTALLED, row(base, installed = true, configured = true).install)
        assertEquals(AgentInstallState.NOT_INSTALLED, row(base.copy(cliVersions = mapOf(vendor.id to AgentInstallation.NotInstalled)), installed = false).install)

        // An unreadable CLI version becomes a Failed result. Only its class is checked, not its
        // message.
        val unreadable = row(base.copy(cliVersions = mapOf(vendor.id to AgentInstallation.Unreadable(AgentConfigFailures.Invalid("bad output")))), installed = false)
        assertEquals(AgentActionResult.Failed::class.java, unreadable.result?.javaClass)
    }
}
