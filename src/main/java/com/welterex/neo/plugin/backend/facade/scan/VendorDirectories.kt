/*
 * Resolves configuration directories for two tools, preferring an environment variable over a
 * default under the home directory. It also gives a fixed managed directory for each operating
 * system and lists project directories from the innermost Git root down to the start directory.
 */
package com.welterex.neo.plugin.backend.facade.scan

import com.welterex.neo.platform.facade.env.OperatingSystem
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.exists

private const val CLAUDE_CONFIG_VARIABLE = "CLAUDE_CONFIG_DIR"
private const val CLAUDE_DIRECTORY = ".claude"
private const val CODEX_HOME_VARIABLE = "CODEX_HOME"
private const val CODEX_DIRECTORY = ".codex"
private const val GIT_MARKER = ".git"

/**
 * A path set through the variable is used without any check that it exists.
 */
fun claudeConfigDirectory(homeDirectory: Path, environment: Map<String, String>): Path = environment[CLAUDE_CONFIG_VARIABLE]
    ?.let(::Path)
    ?: homeDirectory.resolve(CLAUDE_DIRECTORY)

/**
 * There is no else branch, so each new OperatingSystem value needs its own branch here.
 */
fun claudeManagedDirectory(operatingSystem: OperatingSystem): Path = when (operatingSystem) {
    OperatingSystem.MAC -> Path("/Library/Application Support/ClaudeCode")
    OperatingSystem.WINDOWS -> Path("C:\\Program Files\\ClaudeCode")
    OperatingSystem.LINUX -> Path("/etc/claude-code")
}

fun codexHome(homeDirectory: Path, environment: Map<String, String>): Path = environment[CODEX_HOME_VARIABLE]
    ?.let(::Path)
    ?: homeDirectory.resolve(CODEX_DIRECTORY)

// Starts at the innermost ancestor holding a Git marker, or is just this directory when none does.
fun Path.projectDirectories(): List<Path> {
    val ancestors = ancestorsFromRoot()
    // The marker may be a file or a directory. For /r/a/b with only /r/.git present, root is 1 and
    // the result is [/r, /r/a, /r/a/b].
    val root = ancestors.indexOfLast { it.resolve(GIT_MARKER).exists() }
    return if (root < 0) listOf(this) else ancestors.drop(root)
}
