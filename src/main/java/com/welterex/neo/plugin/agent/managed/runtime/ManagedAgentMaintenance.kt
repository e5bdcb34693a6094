/*
 * Exposes the NEO-managed agent through the generic lifecycle contract, with each operation handed
 * straight to a suspend function supplied at construction. The secondary constructor builds those
 * functions from a definition and platform facade: presence is read from the managed root, install
 * and update each create a fresh installer, and update checks query the npm registry against the
 * root's "agent" subdirectory. Progress defaults to the installer's shared progress flow.
 */
package com.welterex.neo.plugin.agent.managed.runtime

import com.welterex.neo.agent.maintenance.AgentInstallation
import com.welterex.neo.agent.maintenance.AgentLifecycle
import com.welterex.neo.agent.maintenance.AgentUpdateAvailability
import com.welterex.neo.agent.maintenance.AgentUpdateOutcome
import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.plugin.agent.managed.definition.ManagedAgentDefinition
import com.welterex.neo.plugin.agent.managed.runtime.update.NpmUpdateCheck
import com.welterex.neo.plugin.settings.SettingsRegistry

import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

/** Setting that points the update check at another registry; the literal below is its default. */
const val NPM_REGISTRY_SETTING = "neo.agent.npmRegistry"

/** The npm registry the packaged agent is checked against. */
private val NPM_REGISTRY: URI
    get() = URI(SettingsRegistry.open().readText(NPM_REGISTRY_SETTING) ?: "https://registry.npmjs.org")

/**
 * Maintains the agent installation NEO owns: inspect, install, update and check-for-update
 * all go through the managed installation and the installer.
 */
class ManagedAgentMaintenance internal constructor(
    private val presence: suspend () -> ManagedAgentPresence,
    private val acquire: suspend () -> ManagedAgentInstallation,
    private val upgrade: suspend () -> AgentUpdateOutcome,
    private val checkUpdate: suspend (String) -> AgentUpdateAvailability,
    override val progress: StateFlow<String?> = ManagedAgentInstaller.currentProgress,
) : AgentLifecycle {

    // The managed root is recomputed inside the presence lambda on every call, but computed only
    // once here for the update check.
    internal constructor(
        definition: ManagedAgentDefinition,
        facade: PlatformFacade,
    ) : this(
        presence = {
            withContext(Dispatchers.IO) {
                // Runs on the IO dispatcher so the presence read does not occupy the caller's
                // dispatcher.
                managedAgentPresence(
                    managedAgentRoot(facade.environment, definition.installationDirectory),
                )
            }
        },
        acquire = { ManagedAgentInstaller(definition, facade).install() },
        upgrade = { ManagedAgentInstaller(definition, facade).update() },
        checkUpdate = NpmUpdateCheck(
            packages = definition.packages,
            agentDirectory = managedAgentRoot(facade.environment, definition.installationDirectory).resolve("agent"),
            registry = NPM_REGISTRY,
            proxySelector = facade.environment.proxySelector,
        )::check,
    )

    /**
     * Report the installation without repairing it. A presence that can no longer be read is
     * reported as [AgentInstallation.Unreadable] rather than [AgentInstallation.NotInstalled].
     */
    override suspend fun inspect(): AgentInstallation = when (val current = presence()) {
        is ManagedAgentPresence.Installed -> AgentInstallation.Installed(current.installation.cliVersion)
        ManagedAgentPresence.Absent -> AgentInstallation.NotInstalled
        is ManagedAgentPresence.Unreadable -> AgentInstallation.Unreadable(current.failure)
    }

    // Nothing checks presence beforehand; the reported version is whatever cliVersion the fresh
    // installation carries.
    override suspend fun install(): AgentInstallation.Installed =
        AgentInstallation.Installed(acquire().cliVersion)

    // Only the installed version string reaches the check, which by default is
    // NpmUpdateCheck.check.
    override suspend fun checkForUpdate(installed: AgentInstallation.Installed): AgentUpdateAvailability =
        checkUpdate(installed.version)

    // The installer's outcome is returned unchanged, without re-inspecting the installation
    // afterwards.
    override suspend fun update(): AgentUpdateOutcome = upgrade()
}
