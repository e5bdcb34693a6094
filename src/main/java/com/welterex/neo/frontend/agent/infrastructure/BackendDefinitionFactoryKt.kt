/*
 * Builds an entry's ACP process settings. The platform's process environment is overlaid by the
 * entry's own (the entry wins on shared keys), then by launchEnvironment's result, which sees that
 * merged map. The command is resolved through the platform.
 */
@file:JvmName("BackendDefinitionFactoryKt")

package com.welterex.neo.frontend.agent.infrastructure

import com.welterex.neo.agent.maintenance.config.AgentConfigEntry
import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.welterex.neo.plugin.backend.acp.AcpProcessConfig
import com.welterex.neo.plugin.backend.facade.launchEnvironment

internal fun processConfig(config: AgentConfigEntry, platform: PlatformEnvironment): AcpProcessConfig {
    val inherited = platform.processEnvironment() + config.environment
    return AcpProcessConfig(
        command = platform.resolveExecutable(config.command),
        arguments = config.args,
        environment = inherited + config.launchEnvironment(inherited, platform),
    )
}
