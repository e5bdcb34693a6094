/*
 * Turns an agent config entry into a backend definition: a descriptor with an id, name and
 * readiness, plus a factory that builds a fresh instance per launch. The readiness, the rule and
 * skill readers, and the process settings are all worked out once when create runs. Every factory
 * call then reuses those values.
 */
package com.welterex.neo.frontend.agent.infrastructure

import com.welterex.neo.account.AccountTokensProvider
import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import com.welterex.neo.frontend.agent.application.service.managedAgentDefinition
import com.welterex.neo.frontend.agent.application.service.managedAgentPorts
import com.welterex.neo.platform.facade.PlatformFacade
import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.plugin.agent.managed.definition.ManagedAgentDefinition
import com.welterex.neo.plugin.agent.managed.runtime.ManagedAgentInstance
import com.welterex.neo.plugin.agent.managed.runtime.ManagedAgentPresence
import com.welterex.neo.plugin.agent.managed.runtime.managedAgentPresence
import com.welterex.neo.plugin.agent.managed.runtime.managedAgentRoot
import com.welterex.neo.plugin.backend.acp.AcpBackendInstance
import com.welterex.neo.plugin.backend.facade.BackendCapability
import com.welterex.neo.plugin.backend.facade.mcp.McpListReaderNoop
import com.welterex.neo.plugin.backend.facade.rules.RuleListReaderNoop
import com.welterex.neo.plugin.backend.facade.skills.SkillListReaderNoop
import com.welterex.neo.plugin.backend.registry.BackendDefinition
import com.welterex.neo.plugin.backend.registry.BackendDescriptor
import com.welterex.neo.plugin.backend.registry.BackendReadiness

/**
 * Builds backend definitions from agent config entries. The entry matching the managed built-in
 * [ManagedAgentDefinition] gets a managed instance with the capability ports bound to it; any other entry is
 * wrapped in a scanned instance around a plain ACP backend.
 */
class BackendDefinitionFactory(
    private val facade: PlatformFacade,
    private val managed: ManagedAgentDefinition? = managedAgentDefinition(),
    /** Passed to the managed backend instance. */
    private val accountTokenProvider: AccountTokensProvider? = null,
) {
    fun create(config: AgentConfigEntry): BackendDefinition {
        // When managed is null, every entry takes the plain ACP path below.
        if (managed != null && config.id == managed.id) {
            // A display name set on the entry overrides the built-in one. Otherwise the managed
            // definition's name is kept.
            val definition = managed.copy(displayName = config.displayName ?: managed.displayName)
            // Any presence other than Absent counts as installed. For example, an install
            // directory that is missing gives DOWNLOAD_REQUIRED rather than READY.
            val installed = managedAgentPresence(managedAgentRoot(facade.environment, definition.installationDirectory)) != ManagedAgentPresence.Absent
            val descriptor = BackendDescriptor(
                id = config.id,
                displayName = definition.displayName,
                readiness = if (installed) BackendReadiness.READY else BackendReadiness.DOWNLOAD_REQUIRED,
            )
            val platform = facade.environment
            // Rule and skill readers come from the managed agent's capability ports, with no-op fallbacks.
            val ports = managedAgentPorts()
            // A missing capability key yields null from the map, so the no-op reader is used in
            // its place. The reader is built from the OS, the home directory and the entry's
            // environment.
            val rules = ports[BackendCapability.RuleSource]
                ?.reader(platform.operatingSystem, platform.homeDirectory, config.environment) ?: RuleListReaderNoop
            val skills = ports[BackendCapability.SkillSource]
                ?.reader(platform.operatingSystem, platform.homeDirectory, config.environment) ?: SkillListReaderNoop
            return BackendDefinition(
                descriptor = descriptor,
                // Each launch is its own instance.
                factory = {
                    ManagedAgentInstance(
                        definition = definition,
                        facade = facade,
                        arguments = config.args,
                        environmentOverrides = config.environment,
                        mcpListReader = McpListReaderNoop,
                        ruleListReader = rules,
                        skillListReader = skills,
                        accountTokenProvider = accountTokenProvider,
                        ports = ports,
                        launch = ::AcpBackendInstance,
                    )
                },
            )
        }
        return toAcpDefinition(config, facade.environment)
    }

    /**
     * The command, args and environment are resolved here once, not at launch. Later changes to
     * the process environment do not reach instances this definition creates.
     */
    private fun toAcpDefinition(config: AgentConfigEntry, platform: PlatformEnvironment): BackendDefinition {
        val processConfig = processConfig(config, platform)
        // Plain entries always report READY. Unlike the managed branch, nothing on disk is
        // checked.
        val descriptor = BackendDescriptor(
            id = config.id,
            displayName = config.label,
            readiness = BackendReadiness.READY,
        )
        return BackendDefinition(
            descriptor = descriptor,
            // Each launch is its own instance.
            factory = {
                ScannedInstance(
                    AcpBackendInstance(processConfig),
                    platform,
                    processConfig.environment,
                )
            },
        )
    }
}
