/*
 * Collects Claude Code rule files for a working directory into a `Rules` inventory. `scan` gathers
 * root rules in a fixed order: managed, the user config directory, each ancestor from the root
 * down, then the `AGENTS.md` fallbacks. It then follows imports from those roots breadth-first and
 * appends rules found in directories below the working directory. The final list is deduplicated
 * by path, and the first occurrence wins, so a file reached both as a root and as an import keeps
 * its root entry. The location tables in the companion object decide which file names count in
 * each scope.
 */
package com.welterex.neo.plugin.backend.facade.rules

import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.inventory.Rules
import com.welterex.neo.plugin.backend.facade.markdown.MarkdownImports
import com.welterex.neo.plugin.backend.facade.scan.ancestorsFromRoot
import com.welterex.neo.plugin.backend.facade.scan.claudeConfigDirectory
import com.welterex.neo.plugin.backend.facade.scan.directoriesBelow
import com.welterex.neo.plugin.backend.facade.scan.readableText
import com.welterex.neo.plugin.backend.facade.scan.scanInventory
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Claude Code's rule surface: managed and user rules, project rules in every ancestor
 * of the working directory, `AGENTS.md` fallbacks, the files these import, and project
 * rules in directories below the working directory. Path-scoped rule directories carry
 * their `paths` key along.
 */
internal class ClaudeRuleScanner(
    private val homeDirectory: Path,
    private val environment: Map<String, String>,
    private val managedDirectory: Path,
) : RuleListReader {
    override suspend fun read(workingDirectory: Path): Inventory =
        scanInventory(workingDirectory) { Rules(scan(it)) }

    private fun scan(workingDirectory: Path): List<Rule> {
        // The ancestor list is computed once and reused for both the project rules and the
        // `AGENTS.md` check, so both look at the same directories.
        val ancestors = workingDirectory.ancestorsFromRoot()
        val roots =
            MANAGED.rulesIn(managedDirectory) +
                USER.rulesIn(claudeConfigDirectory(homeDirectory, environment)) +
                ancestors.flatMap { PROJECT.rulesIn(it) } +
                agents(ancestors)
        // Imports are followed from the discovered roots only; nested rules are not expanded.
        return (roots + imports(roots) + nested(workingDirectory)).distinctBy { it.path }
    }

    // `AGENTS.md` files load only when no ancestor holds one of the Claude instruction files.
    private fun agents(ancestors: List<Path>): List<Rule> =
        if (ancestors.any { NESTED.rulesIn(it).isNotEmpty() }) {
            // A `CLAUDE.md`, `.claude/CLAUDE.md` or `CLAUDE.local.md` in any single ancestor
            // suppresses the `AGENTS.md` files of every ancestor, not only that one.
            emptyList()
        } else {
            ancestors.flatMap { AGENTS.rulesIn(it) }
        }

    /**
     * Each hop reads the imports of the previous hop's new rules only. For example, if root A
     * imports B and B imports A and C, hop one yields B (A is already seen), hop two yields C, and
     * later hops start from an empty frontier.
     */
    private fun imports(roots: List<Rule>): List<Rule> {
        // `seen` is shared across hops, so each target is added once and import cycles end.
        val seen = roots.map { it.path }.toMutableSet()
        return buildList {
            var frontier = roots
            repeat(MAX_IMPORT_HOPS) {
                frontier =
                    frontier
                        .flatMap { importsOf(it) }
                        .filter { seen.add(it.path) }
                addAll(frontier)
            }
        }
    }

    /**
     * An unreadable parent contributes nothing, and import targets that cannot be read are
     * dropped. Each import inherits its parent's scope and records the parent path, so a file
     * imported from a user rule stays in USER scope.
     */
    private fun importsOf(parent: Rule): List<Rule> {
        val text = parent.path.readableText() ?: return emptyList()
        return MarkdownImports
            .of(parent.path, text, homeDirectory)
            .filter { it.readableText() != null }
            .map { Rule(it, parent.scope, RuleLoad.Imported(parent.path)) }
    }

    /**
     * The rules of each searched directory have their load replaced with
     * `NestedDirectory(directory)`. Directories for which `isSkipped` returns true are not
     * searched.
     */
    private fun nested(workingDirectory: Path): List<Rule> =
        workingDirectory.directoriesBelow(::isSkipped).flatMap { directory ->
            NESTED.rulesIn(directory).map { it.copy(load = RuleLoad.NestedDirectory(directory)) }
        }

    /**
     * Only the last path segment is tested, so any hidden directory name or any listed
     * build-output name is skipped wherever it appears.
     */
    private fun isSkipped(directory: Path): Boolean =
        directory.name.startsWith(".") || directory.name in SKIPPED_DIRECTORIES

    private companion object {
        const val PATHS_KEY = "paths"

        /**
         * A root's direct imports form hop one, so in a chain root→B→C→D→E all of B through E are
         * collected, but E's own imports are not.
         */
        const val MAX_IMPORT_HOPS = 4

        // Directory names not searched for nested rules, besides hidden directories.
        val SKIPPED_DIRECTORIES =
            setOf(
                "node_modules",
                "build",
                "out",
                "target",
                "dist",
            )

        val MANAGED = listOf(RuleLocation.File("CLAUDE.md", RuleScope.MANAGED))

        val USER =
            listOf(
                RuleLocation.File("CLAUDE.md", RuleScope.USER),
                RuleLocation.Directory("rules", RuleScope.USER, PATHS_KEY),
            )

        val NESTED =
            listOf(
                RuleLocation.File("CLAUDE.md", RuleScope.PROJECT),
                RuleLocation.File(".claude/CLAUDE.md", RuleScope.PROJECT),
                RuleLocation.File("CLAUDE.local.md", RuleScope.LOCAL),
            )

        /**
         * `NESTED` stays separate because directories below the working directory contribute only
         * instruction files and never the path-scoped `.claude/rules` directory.
         */
        val PROJECT = NESTED + RuleLocation.Directory(".claude/rules", RuleScope.PROJECT, PATHS_KEY)

        /**
         * Both names are checked in every ancestor, and a single ancestor can contribute both
         * files.
         */
        val AGENTS =
            listOf(
                RuleLocation.File("AGENTS.md", RuleScope.PROJECT),
                RuleLocation.File(".claude/AGENTS.md", RuleScope.PROJECT),
            )
    }
}
