package com.welterex.neo.platform.facade.intellij.env

import com.intellij.execution.configurations.PathEnvironmentVariableUtil

/**
 * Resolves [command] to an absolute path by searching the process `PATH`,
 * or returns null when absent.
 */
internal fun findExecutableInPath(command: String): String? =
    PathEnvironmentVariableUtil.findFirst(command)?.toAbsolutePath()?.toString()
