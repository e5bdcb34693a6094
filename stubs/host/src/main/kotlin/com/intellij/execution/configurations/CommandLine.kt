// Stand-ins for the IDE platform's command-line helpers: the environment a started process inherits, and the
// lookup of a command on PATH.
package com.intellij.execution.configurations

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

class GeneralCommandLine {
    enum class ParentEnvironmentType { NONE, SYSTEM, CONSOLE }

    private var parentEnvironmentType = ParentEnvironmentType.CONSOLE
    val environment: MutableMap<String, String> = LinkedHashMap()

    fun withParentEnvironmentType(type: ParentEnvironmentType) = apply { parentEnvironmentType = type }

    /** The parent's environment (unless NONE) overlaid with this command line's own variables. */
    val effectiveEnvironment: Map<String, String>
        get() = (if (parentEnvironmentType == ParentEnvironmentType.NONE) emptyMap() else System.getenv()) + environment
}

object PathEnvironmentVariableUtil {
    @JvmStatic
    fun findFirst(command: String): Path? =
        System.getenv("PATH").orEmpty().split(File.pathSeparatorChar).filter { it.isNotEmpty() }
            .map { Path.of(it, command) }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
}
