/*
 * Describes an installed managed agent, with its Node binary, launcher script and versions, and
 * builds the ACP process config that runs it.
 */
package com.welterex.neo.plugin.agent.managed.runtime

import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.plugin.backend.acp.AcpProcessConfig

import java.nio.file.Path

import kotlin.time.Duration.Companion.seconds

internal data class ManagedAgentInstallation(
    val node: Path,
    val launcher: Path,
    val cliVersion: String,
    val adapterVersion: String,
) {
    /**
     * The launcher path comes before args, and overrides replace process environment entries;
     * NODE_OPTIONS is removed from both in any letter case and then set empty.
     */
    fun acpConfig(
        environment: PlatformEnvironment,
        args: List<String> = listOf("acp"),
        overrides: Map<String, String> = emptyMap(),
    ): AcpProcessConfig =
        AcpProcessConfig(
            command = node.toString(),
            arguments = listOf(launcher.toString()) + args,
            environment = managedNodeEnvironment(environment.processEnvironment() + overrides) +
                (NODE_OPTIONS to ""),
            requestTimeout = 30.seconds,
            accountSignInTimeout = ACCOUNT_SIGN_IN_TIMEOUT,
        )
}
