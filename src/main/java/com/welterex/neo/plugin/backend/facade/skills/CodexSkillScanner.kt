/*
 * Collects Codex CLI skills by building an ordered list of roots (project first, then user, system
 * and an optional admin root) and walking them with skillsIn. It then appends a separate walk of
 * the deprecated user root. Both walks share the WALK limits. The system subdirectory is filtered
 * out of the deprecated walk because it already has its own SYSTEM root.
 */
package com.welterex.neo.plugin.backend.facade.skills

import com.welterex.neo.platform.facade.env.OperatingSystem
import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.inventory.Skills
import com.welterex.neo.plugin.backend.facade.scan.codexHome
import com.welterex.neo.plugin.backend.facade.scan.projectDirectories
import com.welterex.neo.plugin.backend.facade.scan.scanInventory
import java.nio.file.Path
import java.nio.file.Paths

/**
 * Scans Codex CLI skills: project `.agents/skills` (plus deprecated
 * `.codex/skills` in the first project directory), user `~/.agents/skills`,
 * system `$CODEX_HOME/skills/.system`, admin `/etc/codex/skills`, and the
 * deprecated `$CODEX_HOME/skills` read, which skips the system directory.
 */
internal class CodexSkillScanner(
    private val homeDirectory: Path,
    private val environment: Map<String, String>,
    private val adminDirectory: Path?,
) : SkillListReader {
    override suspend fun read(workingDirectory: Path): Inventory =
        scanInventory(workingDirectory) { Skills(scan(it)) }

    private fun scan(workingDirectory: Path): List<Skill> {
        val codexHome = codexHome(homeDirectory, environment)
        val userRoot = codexHome.resolve(SKILLS)
        val projects = workingDirectory.projectDirectories()
        // first() needs projectDirectories to return at least one entry, and only that first
        // directory gets the deprecated `.codex/skills` root.
        val roots =
            projects.map { SkillRoot(it.resolve(AGENTS_SKILLS), SkillScope.PROJECT) } +
                SkillRoot(projects.first().resolve(CODEX_SKILLS), SkillScope.PROJECT) +
                listOf(
                    SkillRoot(homeDirectory.resolve(AGENTS_SKILLS), SkillScope.USER),
                    SkillRoot(userRoot.resolve(SYSTEM_DIRECTORY), SkillScope.SYSTEM),
                ) + listOfNotNull(adminDirectory?.let { SkillRoot(it, SkillScope.ADMIN) })
        val deprecatedRoot = SkillRoot(userRoot, SkillScope.USER)
        // The predicate excludes any path under `$CODEX_HOME/skills/.system`, so system skills are
        // not reported a second time with USER scope.
        val fromDeprecated = listOf(deprecatedRoot).skillsIn(WALK) {
            it.startsWith(userRoot.resolve(SYSTEM_DIRECTORY))
        }
        val fromRoots = roots.skillsIn(WALK)
        return fromRoots + fromDeprecated
    }

    companion object {
        private const val SKILLS = "skills"
        private const val AGENTS_SKILLS = ".agents/skills"
        private const val CODEX_SKILLS = ".codex/skills"
        private const val SYSTEM_DIRECTORY = ".system"
        private const val MAX_SKILL_DEPTH = 6
        private const val MAX_SKILLS_PER_ROOT = 2000
        /**
         * The arguments are positional: a depth limit of 7 (MAX_SKILL_DEPTH plus one), keySymlinks
         * on, and at most 2000 skills per root.
         */
        private val WALK = SkillWalk(MAX_SKILL_DEPTH + 1, true, MAX_SKILLS_PER_ROOT)

        /**
         * A null result, as on Windows, leaves the admin root out, because scan adds it through
         * listOfNotNull.
         */
        fun adminDirectory(operatingSystem: OperatingSystem): Path? = when (operatingSystem) {
            OperatingSystem.MAC, OperatingSystem.LINUX -> Paths.get("/etc/codex/skills")
            OperatingSystem.WINDOWS -> null
        }
    }
}
