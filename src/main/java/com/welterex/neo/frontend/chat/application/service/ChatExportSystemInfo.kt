package com.welterex.neo.frontend.chat.application.service

import com.welterex.neo.platform.facade.env.PlatformEnvironment

/** Collects the runtime system info embedded in a chat export. Pure mapping from the facade's environment. */
object ChatExportSystemInfo {

    /**
     * Snapshot the current OS / IDE / plugin / project. The caller passes the active project name.
     */
    internal fun collect(environment: PlatformEnvironment, projectName: String): SystemInfoDto =
        SystemInfoDto(
            os = environment.osName,
            osVersion = environment.osVersion,
            arch = environment.osArch,
            ide = environment.hostProductName,
            ideBuild = environment.hostBuildNumber,
            plugin = environment.pluginVersion,
            project = projectName,
        )
}
