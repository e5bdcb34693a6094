/*
 * Builds a rules inventory by gathering rule files from the home directory and the working
 * directory. read passes scan to scanInventory and wraps the rules it returns in Rules. scan joins
 * four location lists in a fixed order: the home rules folder, the project rules folder, the
 * single home file, then the project files. Links are never followed, so a single rule file that
 * is a symbolic link is skipped.
 */
package com.welterex.neo.plugin.backend.facade.rules

import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.inventory.Rules
import com.welterex.neo.plugin.backend.facade.scan.scanInventory

import java.nio.file.Path

/**
 * @param agentDirectory 底座配置目录相对名，用户级根是 home 下的 "$agentDirectory/rules"，项目级根是 workingDirectory 下的 "$agentDirectory/rules"。
 */
class ManagedAgentRuleScanner(
    private val homeDirectory: Path,
    agentDirectory: String,
) : RuleListReader {
    private val rulesDirectory =
        listOf(RuleLocation.Directory("$agentDirectory/rules", RuleScope.USER, FILE_PATTERN_KEY))
    private val projectRulesDirectory =
        listOf(RuleLocation.Directory("$agentDirectory/rules", RuleScope.PROJECT, FILE_PATTERN_KEY))

    override suspend fun read(workingDirectory: Path): Inventory = scanInventory(workingDirectory) {
        Rules(scan(it))
    }

    /**
     * The order of this sum is the order of the returned list, and each file found keeps its own
     * entry.
     */
    private fun scan(workingDirectory: Path): List<Rule> =
        rulesDirectory.rulesIn(homeDirectory, followLinks = false) +
            projectRulesDirectory.rulesIn(workingDirectory, followLinks = false) +
            USER_FILES.rulesIn(homeDirectory, followLinks = false) +
            PROJECT_FILES.rulesIn(workingDirectory, followLinks = false)

    private companion object {
        // This is the frontmatter key whose string list turns a rules-folder file into a Globs
        // rule. An empty list makes the rule Always.
        const val FILE_PATTERN_KEY = "filePattern"

        val USER_FILES = listOf(
            RuleLocation.File(".claude/CLAUDE.md", RuleScope.USER),
        )
        val PROJECT_FILES = listOf(
            RuleLocation.File("AGENTS.md", RuleScope.PROJECT),
            RuleLocation.File("CLAUDE.md", RuleScope.PROJECT),
            RuleLocation.File(".claude/CLAUDE.md", RuleScope.PROJECT),
            RuleLocation.File("CLAUDE.local.md", RuleScope.PROJECT),
        )
    }
}
