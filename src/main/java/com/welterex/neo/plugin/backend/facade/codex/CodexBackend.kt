/*
 * Supplies the Codex backend as one object that pairs the CODEX vendor constant with its
 * capability ports. The rule and skill sources are factories that build a new scanner for each
 * requested home directory and environment. Only the skill scanner also gets an admin directory
 * derived from the operating system; the rule factory ignores the operating system. The MCP CLI,
 * launch environment, catalog entry, image-restoring chat intercept and turn-token reader are
 * values created once at initialization. recognizes ties agent packages to this backend through
 * the vendor mapping.
 */
package com.welterex.neo.plugin.backend.facade.codex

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
import com.welterex.neo.plugin.backend.facade.mcp.CodexMcpCli
import com.welterex.neo.plugin.backend.facade.rules.CodexRuleScanner
import com.welterex.neo.plugin.backend.facade.skills.CodexSkillScanner
import com.welterex.neo.plugin.backend.facade.usage.QuotaTokenCount

/**
 * Codex's implementations of the [BackendCapability] ports.
 */
object CodexBackend : Backend {

    /**
     * The catalog entry, the launch environment and recognizes all use this constant, so all three
     * stay tied to one vendor.
     */
    private val vendor = AgentVendor.CODEX

    /**
     * The Codex catalog entry: the vendor's CLI, with the adapter package launched with `-y`.
     */
    val catalogAgent: VendorAgent =
        VendorAgent(
            backendId = "codex-acp",
            name = "Codex",
            icon = AgentIcon.CODEX,
            executables = listOf(vendor.cliPath.executable),
            args = listOf("-y", vendor.adapterPackage),
        )

    override val ports: BackendPorts =
        backendPorts {
            // The operating-system argument is discarded, so rule scanning depends only on the
            // home directory and the environment.
            register(
                BackendCapability.RuleSource,
                RuleSourcePort { _, homeDirectory, environment ->
                    CodexRuleScanner(homeDirectory = homeDirectory, environment = environment)
                },
            )
            // adminDirectory is resolved from the operating system on every lookup, together with
            // a fresh scanner.
            register(
                BackendCapability.SkillSource,
                SkillSourcePort { operatingSystem, homeDirectory, environment ->
                    CodexSkillScanner(
                        homeDirectory = homeDirectory,
                        environment = environment,
                        adminDirectory = CodexSkillScanner.adminDirectory(operatingSystem),
                    )
                },
            )
            // Every lookup returns the same CodexMcpCli object.
            register(BackendCapability.McpCli, McpCliPort { CodexMcpCli })
            register(BackendCapability.LaunchEnvironment, LaunchEnvironmentPort(vendor.cliPath::environment))
            register(BackendCapability.CatalogEntry, catalogAgent)
            // Restores images from MCP tool results onto the rendered tool calls (see [CodexMcpToolImages]).
            register(
                BackendCapability.ChatIntercepts,
                ChatIntercepts(intercepts = emptyList(), transforms = listOf(CodexMcpToolImages)),
            )
            // Cache-write tokens of a turn are read from the `cacheWriteInputTokens` field.
            register(BackendCapability.TurnTokensMeta, QuotaTokenCount("cacheWriteInputTokens"))
        }

    /**
     * Returns true only when ofBackendPackage yields CODEX.
     */
    override fun recognizes(agentPackage: String?) = AgentVendor.ofBackendPackage(agentPackage) == vendor
}
