/*
 * Builds the skill inventory for one working directory. read hands scan to scanInventory, and scan
 * turns every relative root into a project path and a user path. It then gathers skills from all
 * of those roots and filters them by name.
 */
package com.welterex.neo.plugin.backend.facade.skills

import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.inventory.Skills
import com.welterex.neo.plugin.backend.facade.scan.scanInventory

import java.nio.file.Path

/**
 * Skill scanner for agent types with fixed skill directories. It looks in `agentDirectory/skills`
 * and in the shared `.claude / .agents / .pi / .opencode / .kilo / .gemini / .cursor` roots, each
 * under the working directory (project scope) and under the home directory (user scope).
 *
 * A skill is valid when its `name` has at most [MAX_NAME_LENGTH] chars and consists of lowercase
 * letters and digits, optionally joined by single hyphens. Name collisions across roots drop every
 * skill sharing that name, so a skill is never chosen ambiguously.
 */
class ManagedAgentSkillScanner(
    private val homeDirectory: Path,
    agentDirectory: String,
) : SkillListReader {

    /**
     * Each pair holds a path relative to the working directory, then a path relative to the home
     * directory. The agent's own root comes first, which gives eight pairs in all.
     */
    private val roots: List<Pair<String, String>> =
        listOf("$agentDirectory/skills" to "$agentDirectory/skills") + SHARED_ROOTS

    override suspend fun read(workingDirectory: Path): Inventory = scanInventory(workingDirectory) {
        Skills(scan(it))
    }

    private fun scan(workingDirectory: Path): List<Skill> {
        // Each pair yields two roots, project before user, so eight pairs give sixteen roots.
        val skillRoots = roots.flatMap { (project, user) ->
            listOf(
                SkillRoot(workingDirectory.resolve(project), SkillScope.PROJECT),
                SkillRoot(homeDirectory.resolve(user), SkillScope.USER),
            )
        }
        val valid = skillRoots.skillsIn(WALK).filter { isValid(it) }
        // Example: a skill named "deploy" found in both a project root and a user root counts 2,
        // so both copies are removed rather than one scope winning.
        val duplicated = valid.groupingBy { it.name }.eachCount().filterValues { it > 1 }.keys
        return valid.filterNot { it.name in duplicated }
    }

    /**
     * The regex needs at least one character, so an empty name fails too; the length check caps
     * names at 64.
     */
    private fun isValid(skill: Skill): Boolean = skill.name.length <= MAX_NAME_LENGTH && skill.name.matches(NAME)

    private companion object {
        const val MAX_NAME_LENGTH = 64
        val NAME = Regex("^[a-z0-9]+(-[a-z0-9]+)*$")

        // Depth is unlimited, symlinks are not followed, and the default limit applies, so no
        // root's file count is capped.
        val WALK = SkillWalk(maxDepth = Int.MAX_VALUE, followLinks = false)

        // Only pi and opencode use a different home path from their project path.
        val SHARED_ROOTS: List<Pair<String, String>> = listOf(
            ".claude/skills" to ".claude/skills",
            ".agents/skills" to ".agents/skills",
            ".pi/skills" to ".pi/agent/skills",
            ".opencode/skills" to ".config/opencode/skills",
            ".kilo/skills" to ".kilo/skills",
            ".gemini/skills" to ".gemini/skills",
            ".cursor/skills" to ".cursor/skills",
        )
    }
}
