/*
 * Runs the agents panel controller against a real AgentTestHost and a started distribution.
 * controller() builds AgentManagementController on the test scope and collects its effects into a
 * shared list. Tests call refresh, performAction, openEntry and restoreInitialDefaults, then poll
 * cards, agents and state with awaitUntil, since the work runs on Default-dispatcher coroutines.
 * Two paths are driven from outside the controller: publishing a newer release on the distribution
 * triggers the update, and editing the config file by hand adds a manual agent. stop cancels the
 * scope before closing the host and stopping the distribution.
 */
package com.welterex.neo.frontend.agent.presentation.viewmodel

import com.welterex.neo.stubs.servers.AgentDistribution
import com.welterex.neo.agent.AgentTestHost
import com.welterex.neo.agent.awaitUntil
import com.welterex.neo.frontend.agent.application.service.managedAgentDefinition
import com.welterex.neo.agent.startDistribution
import com.welterex.neo.agent.stopDistribution
import com.welterex.neo.frontend.agent.application.service.AgentCatalogFactory
import com.welterex.neo.frontend.agent.domain.model.AgentsRefreshStatus
import com.welterex.neo.frontend.agent.presentation.effect.AgentManagementEffect
import com.welterex.neo.frontend.agent.presentation.state.AgentActionResult
import com.welterex.neo.frontend.agent.presentation.state.AgentDetailsUiState
import com.welterex.neo.frontend.agent.presentation.state.AgentInstallState
import com.welterex.neo.frontend.agent.presentation.state.AgentRowAction
import com.welterex.neo.frontend.agent.presentation.state.BackendOptionUiState
import com.welterex.neo.plugin.backend.registry.BackendCatalog
import com.google.gson.JsonParser
import com.welterex.neo.frontend.agent.application.OpenBackendConfigUseCase
import com.welterex.neo.platform.facade.workspace.WorkspaceFacade
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The agents panel's jobs through its controller, wired as the workspace wires it, against the stand-in distribution. */
class AgentsPanelJobsTest {
    /**
     * A fresh directory per test, used as the host's home.
     */
    @TempDir lateinit var home: Path
    private lateinit var distribution: AgentDistribution
    private lateinit var host: AgentTestHost
    /**
     * Shared by the controller and the effect and progress collectors; cancelled first in stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Every effect the controller emits, in order. It is copy-on-write because the collector
     * appends off the test thread.
     */
    private val effects = CopyOnWriteArrayList<AgentManagementEffect>()

    @BeforeEach
    fun start() {
        distribution = startDistribution()
        host = AgentTestHost(home)
    }

    @AfterEach
    fun stop() {
        scope.cancel()
        host.close()
        stopDistribution(distribution)
    }

    /**
     * The effect collector is launched as the controller is built, so effects from every later
     * call land in effects. Calling controller() twice would add a second collector to the same
     * list.
     */
    private fun controller() = AgentManagementController(
        scope, host.catalog, host.registry, host.config, host.useCases, host.operations, host.refresh, host.addAgent,
    ).also { controller -> scope.launch { controller.effects.collect { effects += it } } }

    /**
     * Returns the card with the given id; single throws if it is absent or repeated.
     */
    private fun AgentManagementController.card(id: String): BackendOptionUiState = cards.value.single { it.id == id }

    @Test
    fun `list and refresh, install with progress, then update to a newer release`() {
        val agents = controller()
        val managed = host.catalog.managed
        // The managed agent is listed first and recommended, every vendor after it.
        assertEquals(managed.id, agents.cards.value.first().id)
        // Compared as sets, so beyond the managed agent's first place only membership is checked.
        assertEquals((listOf(managed) + host.catalog.vendors).map { it.id }.toSet(), agents.cards.value.map { it.id }.toSet())
        // The managed card turns NOT_INSTALLED once inspection finishes, before any action is
        // taken.
        awaitUntil("the managed agent inspected") { agents.card(managed.id).details.install == AgentInstallState.NOT_INSTALLED }
        assertEquals(listOf(AgentRowAction.INSTALL), agents.card(managed.id).details.actions)

        agents.refresh()
        awaitUntil("refreshed") { agents.state.value.refresh is AgentsRefreshStatus.Refreshed }
        // After a refresh, every vendor has an entry in cliVersions, whether or not its CLI was
        // found.
        assertTrue(host.catalog.vendors.all { agents.state.value.cliVersions.containsKey(it.id) })

        val progress = CopyOnWriteArrayList<String>()
        // Gathers each non-null progress text seen during the install. Only non-emptiness is
        // asserted, since collection need not see every intermediate text.
        scope.launch { agents.state.collect { state -> state.progress?.let(progress::add) } }
        agents.performAction(managed.id, AgentRowAction.INSTALL)
        // A real install runs, hence the 60-second limit.
        awaitUntil("installed", seconds = 60) { agents.state.value.feedback == AgentActionResult.Ready("1.0.0") }
        assertTrue(progress.isNotEmpty())
        awaitUntil("installed card") { agents.card(managed.id).details.install == AgentInstallState.INSTALLED }
        // A finished install also emits ReadyToConnect for the managed agent.
        assertTrue(effects.contains(AgentManagementEffect.ReadyToConnect(managed.id)))

        // Publishes 1.0.1 as latest for the managed CLI package, so the following refresh finds an
        // update over the installed 1.0.0.
        distribution.publish(checkNotNull(managedAgentDefinition()).packages.cli, "latest", "1.0.1")
        agents.refresh()
        awaitUntil("update offered") { agents.card(managed.id).details.updateAvailable }
        agents.performAction(managed.id, AgentRowAction.UPDATE)
        awaitUntil("updated", seconds = 60) { agents.state.value.feedback == AgentActionResult.Updated("1.0.0", "1.0.1") }
    }

    @Test
    fun `add a vendor agent, open its entry, add one by hand in the config file, restore defaults after a broken config`() {
        val agents = controller()
        val vendor = host.catalog.vendors.first()
        // The vendor starts unconfigured.
        assertTrue(agents.agents.value.none { it.id == vendor.id && it.configured })
        // Opening the entry before the vendor is configured emits no effect; the single-element
        // check below relies on this.
        agents.openEntry(vendor.id)

        agents.performAction(vendor.id, AgentRowAction.CONFIGURE)
        awaitUntil("the vendor configured") { agents.agents.value.single { it.id == vendor.id }.configured }
        // CONFIGURE writes the vendor's own command into the config.
        assertEquals(vendor.command, host.config.load().single { it.id == vendor.id }.command)
        agents.openEntry(vendor.id)
        awaitUntil("the entry opened") { effects.isNotEmpty() }
        assertEquals(listOf<AgentManagementEffect>(AgentManagementEffect.OpenEntry(vendor.id)), effects.toList())

        // Added by hand: the panel opens the config file, where an entry is written.
        val edited = CopyOnWriteArrayList<Path>()
        // A workspace proxy that records the path given to openInEditor and returns null for every
        // call, whatever the method.
        val workspace = WorkspaceFacade::class.java.cast(
            Proxy.newProxyInstance(WorkspaceFacade::class.java.classLoader, arrayOf(WorkspaceFacade::class.java)) { _, method, args ->
                if (method.name == "openInEditor") edited.add(args[0] as Path)
                null
            },
        )
        // Invokes the use case directly; it opens the backends config file in the editor.
        OpenBackendConfigUseCase(scope, host.config, workspace)()
        awaitUntil("the config file opened") { edited.isNotEmpty() }
        val file = edited.single()
        val root = JsonParser.parseString(Files.readString(file)).asJsonObject
        // Adds a backend named mine under backends, then writes the whole JSON back to the file.
        root.getAsJsonObject("backends").add("mine", JsonParser.parseString("""{ "command": "/bin/true" }"""))
        Files.writeString(file, root.toString())
        // Reloading makes the registry pick up the hand-written entry.
        runBlocking { host.registry.reloadDefinitions() }
        awaitUntil("the manual agent listed") { agents.agents.value.any { it.id == "mine" && it.configured } }

        // Broken by hand, then restored.
        runBlocking {
            // An empty command makes the whole catalog Unavailable, not just that one entry.
            Files.writeString(file, """{ "backends": { "mine": { "command": "" } } }""")
            host.registry.reloadDefinitions()
        }
        assertTrue(host.registry.catalog.value is BackendCatalog.Unavailable)
        // Restoring rewrites the config to the default backends and clears both failure fields.
        agents.restoreInitialDefaults()
        awaitUntil("the defaults restored") { host.registry.catalog.value is BackendCatalog.Available }
        assertEquals(AgentCatalogFactory.defaultBackends, runBlocking { host.config.load() })
        assertNull(agents.state.value.configFailure)
        assertNull(agents.state.value.setupFailure)
        // After the restore, the vendor's card is still built as a vendor card.
        assertTrue(agents.card(vendor.id).details is AgentDetailsUiState.Vendor)
    }
}
