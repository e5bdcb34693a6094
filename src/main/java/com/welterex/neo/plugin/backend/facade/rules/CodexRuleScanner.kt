/*
 * Collects Codex guidance files for a working directory into a `Rules` inventory. `scan` resolves
 * the Codex home from the home directory and the environment. It picks at most one USER-scope file
 * there, then at most one PROJECT-scope file per directory from `projectDirectories`, all loaded
 * Always. Project lookup appends the config's fallback names after the primary names, so a
 * non-blank primary file is always chosen over any fallback.
 */
package com.welterex.neo.plugin.backend.facade.rules

import com.welterex.neo.plugin.backend.facade.inventory.Inventory
import com.welterex.neo.plugin.backend.facade.inventory.Rules
import com.welterex.neo.plugin.backend.facade.scan.codexHome
import com.welterex.neo.plugin.backend.facade.scan.projectDirectories
import com.welterex.neo.plugin.backend.facade.scan.readableText
import com.welterex.neo.plugin.backend.facade.scan.scanInventory
import java.nio.file.Path
import org.tomlj.Toml

/**
 * Codex guidance in two layers: one global file from the Codex home, the first non-blank
 * of `AGENTS.override.md` then `AGENTS.md`, and one file per project directory, the first
 * non-blank of those names followed by the `project_doc_fallback_filenames` from
 * `config.toml`.
 */
class CodexRuleScanner(
    private val homeDirectory: Path,
    private val environment: Map<String, String>,
) : RuleListReader {
    override suspend fun read(workingDirectory: Path): Inventory = scanInventory(workingDirectory) { Rules(scan(it)) }

    private fun scan(workingDirectory: Path): List<Rule> {
        val codexHome = codexHome(homeDirectory, environment)
        // The global lookup considers only `PRIMARY_NAMES`. If both files are absent or blank, the
        // result is null and no USER rule is produced.
        val global = firstNonBlank(codexHome, PRIMARY_NAMES)?.let { Rule(it, RuleScope.USER, RuleLoad.Always) }
        // Fallback names apply to project directories only.
        val names = PRIMARY_NAMES + fallbackNames(codexHome)
        // The global rule comes first, then project rules in the order of `projectDirectories`; a
        // directory without any non-blank candidate adds nothing.
        return listOfNotNull(global) +
            workingDirectory.projectDirectories().mapNotNull { firstNonBlank(it, names)?.let { path -> Rule(path, RuleScope.PROJECT, RuleLoad.Always) } }
    }

    // A candidate that is missing, unreadable or blank is skipped and the next one consulted.
    private fun firstNonBlank(
        directory: Path,
        names: List<String>,
    ): Path? =
        names
            .asSequence()
            .map { directory.resolve(it) }
            .firstOrNull { it.readableText()?.isNotBlank() == true }

    /**
     * A missing or unreadable config, a parse error or an absent key each give an empty list. For
     * example, the array `["README.md", "../x", 3, "README.md", "docs/A.md"]` yields only
     * `README.md`: the slash-containing names are rejected, the number is skipped, and `distinct`
     * removes the repeat.
     */
    private fun fallbackNames(codexHome: Path): List<String> {
        val text = codexHome.resolve(CONFIG_FILE).readableText() ?: return emptyList()
        // A config that fails to parse yields no fallback names.
        val document = Toml.parse(text)
        if (document.hasErrors()) return emptyList()
        val values = document.getArray(FALLBACK_KEY) ?: return emptyList()
        return buildList {
            for (index in 0 until values.size()) {
                // Entries that are not strings are skipped.
                val name = values.get(index) as? String ?: continue
                // Empty names, "." and "..", and names containing '/' are dropped.
                if (name.isEmpty() || name == "." || name == ".." || name.contains('/')) continue
                add(name)
            }
        }.distinct()
    }

    private companion object {
        /**
         * Order matters: the override file is consulted before `AGENTS.md` in every directory, and
         * the fallback names come after both.
         */
        val PRIMARY_NAMES = listOf("AGENTS.override.md", "AGENTS.md")

        const val CONFIG_FILE = "config.toml"

        const val FALLBACK_KEY = "project_doc_fallback_filenames"
    }
}
