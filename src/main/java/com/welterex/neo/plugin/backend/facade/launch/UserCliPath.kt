/*
 * Turns a command name into an optional environment entry: the platform resolves the name, and the
 * result is published under the variable only if it passes the checks below.
 */
package com.welterex.neo.plugin.backend.facade.launch

import com.welterex.neo.platform.facade.env.PlatformEnvironment

import java.nio.file.Files
import java.nio.file.Path

/**
 * "Use the user's installed CLI" setting: resolve [executable] via [PlatformEnvironment] and publish its absolute
 * path as [variable].
 *
 * The resolved path is published as-is, without resolving symlinks, and only when it is an absolute path to an
 * executable regular file.
 *
 * @property executable command name to resolve.
 * @property variable environment variable the absolute path is published under.
 */
data class UserCliPath(
    val executable: String,
    val variable: String,
) : LaunchSetting {

    override fun environment(platform: PlatformEnvironment): Map<String, String> {
        val resolved = Path.of(platform.resolveExecutable(executable))
        // All three checks must hold, so a relative result, a directory or a non-executable file
        // yields an empty map instead of a wrong path.
        val usable = resolved.isAbsolute && Files.isRegularFile(resolved) && Files.isExecutable(resolved)
        return if (usable) mapOf(variable to resolved.toString()) else emptyMap()
    }
}
