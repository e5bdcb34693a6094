/*
 * Answers environment questions by reading them live from the IDE platform. Each property is a
 * getter, so values are fetched on every access rather than cached. resolveExecutable turns a
 * configured command into an absolute path, trying a PATH lookup for bare names and then a file
 * check. processEnvironment supplies the variables a spawned process inherits.
 */
package com.welterex.neo.platform.facade.intellij.env

import com.welterex.neo.platform.facade.env.OutboundMedium
import com.welterex.neo.platform.facade.env.PlatformEnvironment
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.ide.plugins.cl.PluginAwareClassLoader
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.util.SystemProperties
import com.intellij.util.net.JdkProxyProvider
import mu.KotlinLogging
import java.io.File
import java.net.ProxySelector
import java.nio.file.Path

/**
 * IntelliJ-platform [PlatformEnvironment]: the host IDEA's identity and build, the
 * plugin's own version (read off its [com.intellij.ide.plugins.cl.PluginAwareClassLoader]
 * descriptor), the IDE log file, the plugin's data directory under the system directory,
 * and the spawn [processEnvironment].
 */
object IntellijPlatformEnvironment : PlatformEnvironment {

    override val osName: String get() = SystemInfo.OS_NAME
    override val osVersion: String get() = SystemInfo.OS_VERSION
    override val osArch: String get() = SystemInfo.OS_ARCH

    override val hostProductName: String get() = ApplicationInfo.getInstance().fullApplicationName
    override val hostBuildNumber: String get() = ApplicationInfo.getInstance().build.asString()
    override val hostVersionName: String get() = ApplicationInfo.getInstance().fullVersion

    /**
     * Falls back to "unknown" when the class was not loaded by a plugin class loader or its
     * descriptor has no version.
     */
    override val pluginVersion: String
        get() = (javaClass.classLoader as? PluginAwareClassLoader)?.pluginDescriptor?.version ?: "unknown"

    override val logFile: Path get() = Path.of(PathManager.getLogPath(), "idea.log")
    override val dataDirectory: Path get() = PathManager.getSystemDir().resolve("neo")
    override val homeDirectory: Path get() = Path.of(SystemProperties.getUserHome())

    override val proxySelector: ProxySelector get() = JdkProxyProvider.getInstance().proxySelector

    override val outboundMedium: OutboundMedium get() = OutboundMedium("neo")

    override fun resolveExecutable(command: String): String {
        // A bare name such as "node" is searched on PATH first. A miss falls through to the file
        // check below, where it resolves against the working directory.
        if (command.isBareName()) findExecutableInPath(command)?.let { return it }
        // A leading ~ is expanded to the user home, so "~/bin/agent" becomes an absolute path when
        // that file exists. Directories are rejected by the isFile check.
        return File(OSAgnosticPathUtil.expandUserHome(command))
            .takeIf { it.isFile }?.absolutePath
            ?: run {
                logger.warn { "Agent executable '$command' was not found" }
                // When nothing matches, the command comes back unchanged after a warning, leaving
                // the failure to whoever launches it.
                command
            }
    }

    /** No path component or path-native metacharacter. */
    private fun String.isBareName(): Boolean = none { it == '/' || it == '\\' || it == '~' || it == ':' }

    override fun processEnvironment(): Map<String, String> =
        GeneralCommandLine().withParentEnvironmentType(GeneralCommandLine.ParentEnvironmentType.CONSOLE)
            .effectiveEnvironment.toMap()
}

private val logger = KotlinLogging.logger { }
