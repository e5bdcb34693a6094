/*
 * Collects Claude Code skills by listing roots in a fixed order (managed first, then user, then
 * one per project directory) and passing them to the shared skillsIn walk, while scanInventory
 * wraps the result in a Skills inventory.
 */
package com.welterex.neo.plugin.backend.facade.skills

import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.inventory.Skills
import com.welterex.neo.plugin.backend.facade.scan.claudeConfigDirectory
import com.welterex.neo.plugin.backend.facade.scan.projectDirectories
import com.welterex.neo.plugin.backend.facade.scan.scanInventory
import java.nio.file.Path

/** Scans Claude Code skills from the managed, user and project `.claude/skills` roots. */
internal class ClaudeSkillScanner(
    private val homeDirectory: Path,
    private val environment: Map<String, String>,
    private val managedDirectory: Path,
) : SkillListReader {
    override suspend fun read(workingDirectory: Path): Inventory =
        scanInventory(workingDirectory) { Skills(scan(it)) }

    private fun scan(workingDirectory: Path): List<Skill> {
        // The user root is `skills` under the Claude config directory, which claudeConfigDirectory
        // derives from the home directory and environment.
        val userRoot = claudeConfigDirectory(homeDirectory, environment).resolve(SKILLS)
        val roots =
            listOf(
                SkillRoot(managedDirectory.resolve(PROJECT_SKILLS), SkillScope.MANAGED),
                SkillRoot(userRoot, SkillScope.USER),
            ) +
                workingDirectory.projectDirectories().map {
                    SkillRoot(it.resolve(PROJECT_SKILLS), SkillScope.PROJECT)
                }
        return roots.skillsIn(WALK)
    }

    private companion object {
        const val SKILLS = "skills"
        const val PROJECT_SKILLS = ".claude/skills"
        /**
         * One walk setting serves every root: maxDepth 2 with followLinks enabled.
         */
        val WALK = SkillWalk(maxDepth = 2, followLinks = true)
    }
}
