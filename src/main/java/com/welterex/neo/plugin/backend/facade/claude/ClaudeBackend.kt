/*
 * Supplies the Claude Code backend as a single object that pairs the CLAUDE vendor constant with
 * the capability ports the plugin looks up. The rule and skill sources are factories. Each builds
 * a new scanner from the requested operating system, home directory and environment, and both
 * point at the same managed directory derived from the operating system. The other ports are
 * singletons or values built once when the object initializes, including the catalog entry, which
 * is also exposed directly. recognizes maps an agent package to a vendor and compares the result
 * with CLAUDE.
 */
package com.welterex.neo.plugin.backend.facade.claude

import com.welterex.neo.plugin.backend.facade.AgentVendor
import com.welterex.neo.plugin.backend.facade.Backend
import com.welterex.neo.plugin.backend.facade.BackendCapability
import com.welterex.neo.plugin.backend.facade.BackendPorts
import com.welterex.neo.plugin.backend.facade.backendPorts
import com.welterex.neo.plugin.backend.facade.ChatIntercepts
import com.welterex.neo.plugin.backend.facade.LaunchEnvironmentPort
import com.welterex.neo.plugin.backend.facade.McpCliPort
import com.welterex.neo.plugin.backend.facade.RuleSourcePort
import com.welterex.neo.plugin.backend.facade.SkillSourcePort
import com.welterex.neo.plugin.backend.facade.maintenance.AgentIcon
import com.welterex.neo.plugin.backend.facade.maintenance.VendorAgent
import com.welterex.neo.plugin.backend.facade.mcp.ClaudeMcpCli
import com.welterex.neo.plugin.backend.facade.rules.ClaudeRuleScanner
import com.welterex.neo.plugin.backend.facade.scan.claudeManagedDirectory
import com.welterex.neo.plugin.backend.facade.skills.ClaudeSkillScanner
import com.welterex.neo.plugin.backend.facade.subagent.claude.ClaudeSubagentRuns
import com.welterex.neo.plugin.backend.facade.usage.QuotaTokenCount
import java.net.URI

/**
 * Claude Code's implementations of the [BackendCapability] ports.
 */
object ClaudeBackend : Backend {

    /**
     * The catalog entry, the launch environment and recognizes all take their CLI path and adapter
     * package from this one constant, so they always refer to the same vendor.
     */
    private val vendor = AgentVendor.CLAUDE

    /**
     * The Claude Code catalog entry: the vendor's CLI, with the adapter package launched with `-y`.
     */
    val catalogAgent: VendorAgent =
        VendorAgent(
            backendId = "claude-acp",
            name = "Claude Code",
            icon = AgentIcon.CLAUDE,
            executables = listOf(vendor.cliPath.executable),
            args = listOf("-y", vendor.adapterPackage),
            installPage = URI("https://code.claude.com/docs/en/setup"),
        )

    override val ports: BackendPorts =
        backendPorts {
            // Each lookup constructs a fresh scanner, and claudeManagedDirectory is evaluated on
            // every call from the operating system passed in.
            register(
                BackendCapability.RuleSource,
                RuleSourcePort { operatingSystem, homeDirectory, environment ->
                    ClaudeRuleScanner(
                        homeDirectory = homeDirectory,
                        environment = environment,
                        managedDirectory = claudeManagedDirectory(operatingSystem),
                    )
                },
            )
            register(
                BackendCapability.SkillSource,
                SkillSourcePort { operatingSystem, homeDirectory, environment ->
                    ClaudeSkillScanner(
                        homeDirectory = homeDirectory,
                        environment = environment,
                        managedDirectory = claudeManagedDirectory(operatingSystem),
                    )
                },
            )
            register(BackendCapability.McpCli, McpCliPort { ClaudeMcpCli })
            // This passes vendor.cliPath's environment function as a bound reference, so the port
            // delegates to that CLI path instead of holding a fixed map.
            register(BackendCapability.LaunchEnvironment, LaunchEnvironmentPort(vendor.cliPath::environment))
            register(BackendCapability.CatalogEntry, catalogAgent)
            register(BackendCapability.ChatIntercepts, ChatIntercepts(listOf(ClaudeSubagentRuns)))
            register(BackendCapability.CustomAnswerMeta, ClaudeCustomAnswerMeta)
            // Cache-write tokens of a turn are read from the `cachedWriteTokens` field.
            register(BackendCapability.TurnTokensMeta, QuotaTokenCount("cachedWriteTokens"))
            register(BackendCapability.DiffNormalizer, ClaudeDiffNormalizer)
        }

    /**
     * Returns true only when ofBackendPackage yields CLAUDE; any other result, including no
     * vendor, gives false.
     */
    override fun recognizes(agentPackage: String?) = AgentVendor.ofBackendPackage(agentPackage) == vendor
}
